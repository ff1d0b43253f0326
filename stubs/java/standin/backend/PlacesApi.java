/*
 * Stand-in backend (see Backend): the calls for places and deals, and Google's
 * reverse geocoding pointed at this machine. Places and their deals are loaded from the data file
 * standin/backend/places.json (stubs/resources); distance, name search, the deals filter, paging,
 * the hours to come at which a deal has seats left and the reservations are worked out here. Reservations are kept
 * in the table "reservations": {deal_id, date, hour, diners, name, surname, email, phone}.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlacesApi {

	/** Places in one page of a place query. */
	static final int PAGE_SIZE = 8;
	/** Days from the start date that deal_info lists. */
	static final int DAYS_LISTED = 7;

	static void register(final Backend b) {
		final List<JSONObject> places = load();

		// Places near a point (radius in metres), nearest first, by name, with deals only, paged.
		// "page_number" in the reply is the next page, when there is one; "results" is left out when none.
		b.route("GET", "place/query", r -> {
			double lat = Double.parseDouble(r.param("lat", "0"));
			double lon = Double.parseDouble(r.param("lon", "0"));
			double radius = Double.parseDouble(r.param("radius", "1000"));
			String name = r.param("name", "").trim().toLowerCase(Locale.ROOT);
			boolean deals = "Y".equals(r.param("deals"));
			boolean address = "Y".equals(r.param("also_search_address"));
			int page = Integer.parseInt(r.param("page_number", "0"));

			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject place : places) {
				boolean named = place.getString("name").toLowerCase(Locale.ROOT).contains(name)
						|| (address && place.getString("address").toLowerCase(Locale.ROOT).contains(name));
				if (named && distance(lat, lon, place) <= radius && (!deals || place.has("deals"))) {
					found.add(place);
				}
			}
			Collections.sort(found, new Comparator<JSONObject>() {
				public int compare(JSONObject p1, JSONObject p2) {
					return Double.compare(distance(lat, lon, p1), distance(lat, lon, p2));
				}
			});

			JSONObject reply = new JSONObject();
			JSONArray results = new JSONArray();
			for (int i = page * PAGE_SIZE; i < found.size() && i < (page + 1) * PAGE_SIZE; i++) {
				results.put(summary(found.get(i)));
			}
			if (results.length() > 0) {
				reply.put("results", results);
			}
			if (found.size() > (page + 1) * PAGE_SIZE) {
				reply.put("page_number", page + 1);
			}
			// A name that is an address: where it is, wherever the point was.
			if (address && !name.isEmpty()) {
				for (JSONObject place : places) {
					if (place.getString("address").toLowerCase(Locale.ROOT).contains(name)) {
						reply.put("geocode", new JSONObject().put("latitude", place.getDouble("lat"))
								.put("longitude", place.getDouble("lon")));
						break;
					}
				}
			}
			return reply;
		});

		// A place's details with its deals.
		b.route("GET", "place/([^/]+)/info", r -> {
			JSONObject place = find(places, r.group(1));
			if (place == null) {
				return null;
			}
			JSONObject info = summary(place);
			for (String field : new String[] { "phone", "rating", "total_check_ins" }) {
				info.put(field, place.get(field));
			}
			if (place.has("deals")) {
				JSONArray deals = new JSONArray();
				for (int i = 0; i < place.getJSONArray("deals").length(); i++) {
					JSONObject deal = place.getJSONArray("deals").getJSONObject(i);
					JSONObject out = new JSONObject();
					for (String field : new String[] { "id", "name", "description", "discount", "original_price",
							"final_price", "source", "for_groups" }) {
						out.put(field, deal.get(field));
					}
					deals.put(out);
				}
				info.put("deals", deals);
			}
			return info;
		});

		// A deal with the dates and hours that still have seats, from start_date (dd-MM-yyyy) on.
		b.route("GET", "place/([^/]+)/deal_info", r -> {
			JSONObject place = find(places, r.group(1));
			JSONObject deal = place == null ? null : deal(place, r.param("deal_id"));
			if (deal == null) {
				return null;
			}
			Calendar day = Calendar.getInstance();
			day.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(r.param("start_date")));
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray times = new JSONArray();
			for (int i = 0; i < DAYS_LISTED; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
				String date = iso.format(day.getTime());
				JSONArray hours = deal.getJSONArray("hours");
				for (int h = 0; h < hours.length(); h++) {
					if (offered(deal, date, hours.getString(h)) && left(b, deal, date, hours.getString(h)) >= deal.getInt("min_persons")) {
						times.put(new JSONObject().put("date", date).put("hour", hours.getString(h)));
					}
				}
			}
			return new JSONObject().put("id", deal.get("id")).put("name", deal.get("name"))
					.put("minPersons", deal.get("min_persons")).put("maxPersons", deal.get("max_persons"))
					.put("forGroups", deal.get("for_groups")).put("originalPrice", deal.get("original_price"))
					.put("discount", deal.get("discount")).put("finalPrice", deal.get("final_price"))
					.put("timeAvailability", times);
		});

		// Whether a table for so many diners is free at that date and hour: "true" or "false".
		b.route("GET", "deal/check_reservation", r -> {
			JSONObject deal = deal(places, r.param("menu_id"));
			return String.valueOf(deal != null && bookable(b, deal, r));
		});

		// Books the table when it is free and the contact is complete: "true" or "false".
		b.route("POST", "deal/make_reservation", r -> {
			JSONObject deal = deal(places, r.param("menu_id"));
			for (String field : new String[] { "name", "surname", "email", "phone" }) {
				if (r.param(field, "").trim().isEmpty()) {
					return "false";
				}
			}
			if (deal == null || !bookable(b, deal, r)) {
				return "false";
			}
			JSONObject reservation = new JSONObject().put("deal_id", deal.get("id")).put("date", r.param("date"))
					.put("hour", r.param("hour")).put("diners", Integer.parseInt(r.param("diners")));
			for (String field : new String[] { "name", "surname", "email", "phone" }) {
				reservation.put(field, r.param(field));
			}
			b.insert("reservations", reservation);
			return "true";
		});

		// Google reverse geocoding (/maps/api/geocode/json?latlng=lat,lon): the street and the zone
		// (city) of the nearest place held, when one is within 20 km.
		b.routeRaw("GET", "/maps/api/geocode/json", true, r -> {
			String[] latlng = r.param("latlng", "").split(",");
			JSONObject reply = new JSONObject().put("results", new JSONArray()).put("status", "ZERO_RESULTS");
			if (latlng.length != 2) {
				return reply.put("status", "INVALID_REQUEST");
			}
			double lat = Double.parseDouble(latlng[0]);
			double lon = Double.parseDouble(latlng[1]);
			JSONObject nearest = null;
			for (JSONObject place : places) {
				if (nearest == null || distance(lat, lon, place) < distance(lat, lon, nearest)) {
					nearest = place;
				}
			}
			if (nearest == null || distance(lat, lon, nearest) > 20000) {
				return reply;
			}
			JSONArray components = new JSONArray()
					.put(component(nearest.getString("address"), "route"))
					.put(component(nearest.getString("city"), "locality", "political"));
			reply.getJSONArray("results").put(new JSONObject().put("address_components", components)
					.put("formatted_address", nearest.getString("address") + ", " + nearest.getString("city")));
			return reply.put("status", "OK");
		});
	}

	/** The places of the data file. */
	private static List<JSONObject> load() {
		JSONArray array = Backend.data("places.json", "places");
		List<JSONObject> places = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			places.add(array.optJSONObject(i));
		}
		return places;
	}

	/** A place as the query lists it: with its best deal's discount and price, if it has deals. */
	private static JSONObject summary(JSONObject place) throws Exception {
		JSONObject out = new JSONObject();
		for (String field : new String[] { "id", "name", "category", "address", "lat", "lon", "source" }) {
			out.put(field, place.get(field));
		}
		JSONArray deals = place.optJSONArray("deals");
		if (deals != null) {
			JSONObject best = deals.getJSONObject(0);
			for (int i = 1; i < deals.length(); i++) {
				if (deals.getJSONObject(i).getDouble("discount") > best.getDouble("discount")) {
					best = deals.getJSONObject(i);
				}
			}
			out.put("discount", best.get("discount")).put("final_price", best.get("final_price"));
		}
		return out;
	}

	/** Metres between a point and a place (haversine). */
	static double distance(double lat, double lon, JSONObject place) {
		double lat2 = place.optDouble("lat"), lon2 = place.optDouble("lon");
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JSONObject find(List<JSONObject> places, String id) {
		for (JSONObject place : places) {
			if (place.optString("id").equals(id)) {
				return place;
			}
		}
		return null;
	}

	private static JSONObject deal(JSONObject place, String id) throws Exception {
		JSONArray deals = place.optJSONArray("deals");
		for (int i = 0; deals != null && i < deals.length(); i++) {
			if (deals.getJSONObject(i).getString("id").equals(id)) {
				return deals.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject deal(List<JSONObject> places, String id) throws Exception {
		for (JSONObject place : places) {
			JSONObject deal = deal(place, id);
			if (deal != null) {
				return deal;
			}
		}
		return null;
	}

	/** Whether the deal is offered on that date (yyyy-MM-dd) at that hour (HH:mm), not past. */
	private static boolean offered(JSONObject deal, String date, String hour) throws Exception {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
		iso.setLenient(false);
		Date day, slot;
		try {
			day = iso.parse(date);
			slot = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " " + hour);
		} catch (Exception e) {
			return false;
		}
		if (slot.before(new Date())) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		int weekDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1 = Monday
		boolean onDay = false, atHour = false;
		for (int i = 0; i < deal.getJSONArray("days").length(); i++) {
			onDay |= deal.getJSONArray("days").getInt(i) == weekDay;
		}
		for (int i = 0; i < deal.getJSONArray("hours").length(); i++) {
			atHour |= deal.getJSONArray("hours").getString(i).equals(hour);
		}
		return onDay && atHour;
	}

	/** Seats of the deal not yet booked at that date and hour. */
	static int left(Backend b, JSONObject deal, String date, String hour) throws Exception {
		int left = deal.getInt("places");
		for (JSONObject reservation : b.table("reservations").values()) {
			if (reservation.getString("deal_id").equals(deal.getString("id")) && reservation.getString("date").equals(date)
					&& reservation.getString("hour").equals(hour)) {
				left -= reservation.getInt("diners");
			}
		}
		return left;
	}

	/** Whether the request's diners, date and hour can be booked for the deal. */
	private static boolean bookable(Backend b, JSONObject deal, Backend.Request r) throws Exception {
		int diners;
		try {
			diners = Integer.parseInt(r.param("diners", ""));
		} catch (NumberFormatException e) {
			return false;
		}
		String date = r.param("date", ""), hour = r.param("hour", "");
		return diners >= deal.getInt("min_persons") && diners <= deal.getInt("max_persons") && offered(deal, date, hour)
				&& left(b, deal, date, hour) >= diners;
	}

	private static JSONObject component(String name, String... types) throws Exception {
		JSONArray array = new JSONArray();
		for (String type : types) {
			array.put(type);
		}
		return new JSONObject().put("long_name", name).put("short_name", name).put("types", array);
	}
}
