package com.bridenia.mitmi.auxClases;

import com.bridenia.mitmi.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the address of a point with the maps geocoding service, whose answer lists the
 * matching addresses in "results", best first.
 */
public class ReverseGeocode {

	/**
	 * The addresses of the first maxResults matches for the point, one a line, or null when the
	 * service knows none or can't be reached.
	 */
	public static String getFromLocation(double lat, double lon, int maxResults) {
		try {
			String result = Connection.getURLContent("https://maps.googleapis.com/maps/api/geocode/json?latlng="
					+ lat + "," + lon + "&sensor=true", null);
			JSONArray results = new JSONObject(result).optJSONArray("results");
			if (results == null || results.length() == 0) {
				return null;
			}
			StringBuilder address = new StringBuilder();
			for (int i = 0; i < results.length() && i < maxResults; i++) {
				if (i > 0) {
					address.append('\n');
				}
				address.append(results.getJSONObject(i).getString("formatted_address"));
			}
			return address.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
