package com.bridenia.mitmi.auxClases;

import com.bridenia.mitmi.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the address of a point with the map search service (Connection.URL_MAP_SEARCH),
 * whose answer lists the matches as "Placemark" objects, best first.
 */
public class ReverseGeocode {

	/**
	 * The addresses of the first maxResults matches for the point, one a line, or null when the
	 * service knows none or can't be reached.
	 */
	public static String getFromLocation(double lat, double lon, int maxResults) {
		try {
			String result = Connection.getURLContent(Connection.URL_MAP_SEARCH + lat + "," + lon
					+ "&output=json&oe=utf8&sensor=true", null);
			JSONArray placemarks = new JSONObject(result).optJSONArray("Placemark");
			if (placemarks == null || placemarks.length() == 0) {
				return null;
			}
			StringBuilder address = new StringBuilder();
			for (int i = 0; i < placemarks.length() && i < maxResults; i++) {
				if (i > 0) {
					address.append('\n');
				}
				address.append(placemarks.getJSONObject(i).getString("address"));
			}
			return address.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
