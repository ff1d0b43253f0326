/*
 * Stand-in backend (see Backend): the calls for plans: lists, create, info, rsvp, edit (issue: plans),
 * and the map search service's reverse geocoding (auxClases.ReverseGeocode).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlansApi {

	/** Places farther than this (degrees) from a point don't name its address. */
	private static final double GEOCODE_REACH = 0.01;

	static void register(final Backend b) {

		// Reverse geocoding (Connection.URL_MAP_SEARCH): q=lat,lon → the address of the nearest known place.
		b.routeRaw("GET", "/maps/geo", true, r -> {
			String[] point = r.param("q", "").split(",");
			double lat = Double.parseDouble(point[0]);
			double lon = Double.parseDouble(point[1]);
			JSONObject nearest = null;
			double best = GEOCODE_REACH;
			for (JSONObject place : b.table("places").values()) {
				double d = Math.hypot(place.optDouble("lat") - lat, place.optDouble("lon") - lon);
				if (place.has("address") && d <= best) {
					best = d;
					nearest = place;
				}
			}
			JSONArray placemarks = new JSONArray();
			if (nearest != null) {
				placemarks.put(new JSONObject().put("address", nearest.getString("address")));
			}
			return new JSONObject().put("Status", new JSONObject().put("code", nearest == null ? 602 : 200))
					.put("Placemark", placemarks);
		});
	}
}
