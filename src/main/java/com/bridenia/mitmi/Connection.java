/*
 * Sends the app's HTTP requests to one backend with Apache HttpClient: authenticated GETs with
 * gzip support, form-encoded POST, PUT and DELETE, multipart uploads with an optional downscaled
 * JPEG, and body-discarding PUT and DELETE calls. Each request method first passes its URL through
 * toServer, which swaps scheme and host for SERVER_IP. It then adds a Basic Authorization header,
 * built from the stored email and password, only when the rewritten URL starts with SERVER_IP.
 * Each call creates its own DefaultHttpClient and shuts its connection manager down in finally, so
 * calls share no connection state. decodeUri and closeQuietly serve the multipart path by opening
 * an image twice, once to read its size and once to decode a sampled copy.
 */
package com.bridenia.mitmi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.bridenia.mitmi.c2dm.Prefs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static methods and final URL constants, so there is no per-instance state and each
 * call stands alone.
 */
public class Connection {

	/** The backend; the system property mitmi.server points it at another machine. */
	public static final String SERVER_IP = System.getProperty("mitmi.server", "https://api.backend.example/");

	/**
	 * This is an absolute Google URL, but once it is passed to any request method here, toServer
	 * replaces its scheme and host with SERVER_IP and keeps only the path and query.
	 */
	public static final String URL_MAP_SEARCH = "http://maps.google.com/maps/geo?q=";

	/**
	 * These constants are concatenated when the class initializes, so the mitmi.server property
	 * must be set before Connection is first loaded, or they keep the default base.
	 */
	public static final String URL_MITMI_SERVER_PLACE = SERVER_IP+ "AppServer/api/place/";
	public static final String URL_MITMI_SERVER_SINGLE = SERVER_IP+ "AppServer/api/";
	/**
	 * Ends in "?" so callers append their own query parameters; URL_MITMI_SERVER_SEARCH below ends
	 * in "q=" and expects only the search term appended.
	 */
	public static final String URL_MITMI_SERVER_SEARCH_PLACE = SERVER_IP+ "AppServer/api/place/query?";
	public static final String URL_MITMI_CREATE_NOTE = SERVER_IP+ "AppServer/api/note";
	public static final String URL_MITMI_SERVER_CHECKIN = SERVER_IP+ "AppServer/api/checkin/";
	public static final String URL_MITMI_SERVER = SERVER_IP+ "AppServer/api/user";
	public static final String URL_MITMI_SERVER_SEARCH_ADD_FRIENDS = SERVER_IP+ "AppServer/api/user/query";
	public static final String URL_MITMI_SERVER_SEARCH = SERVER_IP+ "AppServer/api/user/query?q=";
	public static final String URL_MITMI_CREATE_ACTIVITY = SERVER_IP+ "AppServer/api/activity/";
	/**
	 * Like URL_MAP_SEARCH, this host is rewritten to SERVER_IP if the URL goes through toServer,
	 * and the path maps/api/staticmap is kept.
	 */
	public static final String URL_STATIC_MAP = "http://maps.google.com/maps/api/staticmap";

	/**
	 * Performs an authenticated GET and returns the response body, gzip-decoded if needed.
	 */
	public static String getURLContent(String URL, SharedPreferences prefs) throws Exception {
		// Rewriting happens before isServerURL is checked, so any http or https URL with a path
		// ends up on SERVER_IP and qualifies for the Authorization header.
		URL = toServer(URL);
		
		StringBuilder content = new StringBuilder();
		// A fresh client per call; its connection manager is shut down in finally whether the
		// request succeeds or throws.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		BufferedReader reader = null;
		
		try{
			HttpGet httpget = new HttpGet(URL);
			// The null check on prefs lets unauthenticated GETs pass null; the other request
			// methods call get64Auth without this guard, so they need non-null prefs for server
			// URLs.
			if (isServerURL(URL) && prefs != null) {
				httpget.setHeader("Authorization", get64Auth(prefs));
			}
			// Asking for gzip is only half the contract; the Content-Encoding check below must
			// stay, or compressed bytes would be read as text.
			httpget.addHeader("Accept-Encoding", "gzip");

   
		    HttpResponse response = httpclient.execute(httpget);
		    HttpEntity entity = response.getEntity();
		    InputStream instream = entity.getContent();
		    
            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            // Wraps the stream only when the server actually declared gzip; a response without
            // Content-Encoding is read as sent.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }

		    if (entity != null) {
			    
			    // The body is always decoded as UTF-8, whatever charset the response declares.
			    reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
			    String line;
			    
	            // readLine strips each line terminator and one '\n' is added back, so "a\r\nb"
	            // comes back as "a\nb\n" and any non-empty body ends with a newline. The HTTP
	            // status is not checked, so an error page is returned as content.
	            while ((line = reader.readLine()) != null) {
	                content.append(line).append('\n');
	            }
			    
		    }
		
		} catch (Exception ee) {
			// The exception is logged and rethrown unchanged, so callers still see the original
			// failure.
			ee.printStackTrace(); 
			throw ee;
		} finally {
			if (reader != null) {
	                reader.close();
	        }
			// Runs after the reader is closed, so the stream is released before the connections
			// are torn down.
			httpclient.getConnectionManager().shutdown();
		}
		// An empty body, or a null entity, yields "".
		return content.toString();
				
	}

	/** Every backend URL, whatever host the screen wrote, goes to SERVER_IP with its path kept. */
	private static String toServer(String URL){
		return URL == null ? null : URL.replaceFirst("^https?://[^/]+/", SERVER_IP);
	}

	/**
	 * A plain prefix test against SERVER_IP, which decides whether credentials are attached; null
	 * gives false.
	 */
	private static boolean isServerURL(String URL){
		return URL != null && URL.startsWith(SERVER_IP);
	}

	/**
	 * Builds "Basic " plus base64 of "email:password" read from the given prefs; missing keys
	 * become empty strings, so no stored login yields the encoding of ":". prefs must not be null.
	 */
	private static String get64Auth(SharedPreferences prefs){
		String userAndPass = prefs.getString("userEMAIL", "") + ":" + prefs.getString("userPASSWORD", "");
		// NO_WRAP keeps the value on one line, because a line break would corrupt the header.
		// URL_SAFE uses "-" and "_" where standard base64 has "+" and "/". The bytes come from the
		// platform default charset.
		String encodedUserAndPass = "Basic " + Base64.encodeToString(userAndPass.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
		return encodedUserAndPass;
	}

	/**
	 * Sends a form-encoded request and returns the response body as a string. Only keys named in
	 * the checks below are sent, so any other key in data is dropped silently. Fields go out in
	 * the order of the checks, not the map's order.
	 */
	public static String postMethod(String URL, HashMap<String, String> data, String method, SharedPreferences prefs) throws Exception{
		URL = toServer(URL);

		 // Stays "" when method is none of POST, PUT or DELETE, because then no request is sent at
		 // all.
		 String res = "";
		 DefaultHttpClient client = new DefaultHttpClient();
		 UrlEncodedFormEntity ent;
		 HttpEntity resEntity = null;
		 HttpResponse response;
		 try{
			 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			   // containsKey is used, so a key mapped to null is still added as a field, unlike
			   // postMultiPart, which skips null values.
			   if (data.containsKey("friend_id")){
				   nameValuePairs.add(new BasicNameValuePair("friend_id", data.get("friend_id")));
			   }
			   if (data.containsKey("place_id")){
				   nameValuePairs.add(new BasicNameValuePair("place_id", data.get("place_id")));
			   }
			   if (data.containsKey("guest")){
				   nameValuePairs.add(new BasicNameValuePair("guest", data.get("guest")));
			   }
			   if (data.containsKey("access_token")){
				   nameValuePairs.add(new BasicNameValuePair("access_token", data.get("access_token")));
			   }
			   if (data.containsKey("email")){
				   nameValuePairs.add(new BasicNameValuePair("email", data.get("email")));
			   }
			   if (data.containsKey("password")){
				   nameValuePairs.add(new BasicNameValuePair("password", data.get("password")));
			   }
			   if (data.containsKey("lat")){
				   nameValuePairs.add(new BasicNameValuePair("lat", data.get("lat")));
			   }
			   if (data.containsKey("lon")){
				   nameValuePairs.add(new BasicNameValuePair("lon", data.get("lon")));
			   }
			   if (data.containsKey("message")){
				   nameValuePairs.add(new BasicNameValuePair("message", data.get("message")));
			   }
			   if (data.containsKey("user_id")){
				   nameValuePairs.add(new BasicNameValuePair("user_id", data.get("user_id")));
			   }
			   if (data.containsKey("user_ids")){
				   nameValuePairs.add(new BasicNameValuePair("user_ids", data.get("user_ids")));
			   }
			   if (data.containsKey("visibility")){
				   nameValuePairs.add(new BasicNameValuePair("visibility", data.get("visibility")));
			   }
			   if (data.containsKey("activity_id")){
				   nameValuePairs.add(new BasicNameValuePair("activity_id", data.get("activity_id")));
			   }
			   if (data.containsKey("platform")){
				   nameValuePairs.add(new BasicNameValuePair("platform", data.get("platform")));
			   }
			   if (data.containsKey("device_token")){
				   nameValuePairs.add(new BasicNameValuePair("device_token", data.get("device_token")));
			   }
			   if (data.containsKey("q")){
				   nameValuePairs.add(new BasicNameValuePair("q", data.get("q")));
			   }
			   if (data.containsKey("language")){
				   nameValuePairs.add(new BasicNameValuePair("language", data.get("language")));
			   }
			   if (data.containsKey("access_token")){
				   nameValuePairs.add(new BasicNameValuePair("access_token", data.get("access_token")));
			   }
			   if (data.containsKey("friend_fb_id")){
				   nameValuePairs.add(new BasicNameValuePair("friend_fb_id", data.get("friend_fb_id")));
			   }
			   if (data.containsKey("friend")){
				   nameValuePairs.add(new BasicNameValuePair("friend", data.get("friend")));
			   }
			   if (data.containsKey("timezone")){
				   nameValuePairs.add(new BasicNameValuePair("timezone", data.get("timezone")));
			   }
			   if (data.containsKey("notification_id")){
				   nameValuePairs.add(new BasicNameValuePair("notification_id", data.get("notification_id")));
			   }
			   if (data.containsKey("friend_email")){
				   nameValuePairs.add(new BasicNameValuePair("friend_email", data.get("friend_email")));
			   }
			   if (data.containsKey("others_email")){
				   nameValuePairs.add(new BasicNameValuePair("others_email", data.get("others_email")));
			   }
			   if (data.containsKey("description")){
				   nameValuePairs.add(new BasicNameValuePair("description", data.get("description")));
			   }
			   if (data.containsKey("date_ini")){
				   nameValuePairs.add(new BasicNameValuePair("date_ini", data.get("date_ini")));
			   }
			   if (data.containsKey("date_end")){
				   nameValuePairs.add(new BasicNameValuePair("date_end", data.get("date_end")));
			   }
			   if (data.containsKey("category")){
				   nameValuePairs.add(new BasicNameValuePair("category", data.get("category")));
			   }
			   if (data.containsKey("notify")){
				   nameValuePairs.add(new BasicNameValuePair("notify", data.get("notify")));
			   }
			   if (data.containsKey("twitter_token")){
				   nameValuePairs.add(new BasicNameValuePair("twitter_token", data.get("twitter_token")));
			   }
			   if (data.containsKey("twitter_token_secret")){
				   nameValuePairs.add(new BasicNameValuePair("twitter_token_secret", data.get("twitter_token_secret")));
			   }
			   if (data.containsKey("invite_screen_name")){
				   nameValuePairs.add(new BasicNameValuePair("invite_screen_name", data.get("invite_screen_name")));
			   }
			   if (data.containsKey("fb_token")){
				   nameValuePairs.add(new BasicNameValuePair("fb_token", data.get("fb_token")));
			   }
			   if (data.containsKey("place_source")){
				   nameValuePairs.add(new BasicNameValuePair("place_source", data.get("place_source")));
			   }
			   if (data.containsKey("menu_id")){
				   nameValuePairs.add(new BasicNameValuePair("menu_id", data.get("menu_id")));
			   }
			   if (data.containsKey("diners")){
				   nameValuePairs.add(new BasicNameValuePair("diners", data.get("diners")));
			   }
			   if (data.containsKey("date")){
				   nameValuePairs.add(new BasicNameValuePair("date", data.get("date")));
			   }
			   if (data.containsKey("hour")){
				   nameValuePairs.add(new BasicNameValuePair("hour", data.get("hour")));
			   }
			   if (data.containsKey("name")){
				   nameValuePairs.add(new BasicNameValuePair("name", data.get("name")));
			   }
			   if (data.containsKey("surname")){
				   nameValuePairs.add(new BasicNameValuePair("surname", data.get("surname")));
			   }
			   if (data.containsKey("phone")){
				   nameValuePairs.add(new BasicNameValuePair("phone", data.get("phone")));
			   }
			   if (data.containsKey("fb_guests")){
				   nameValuePairs.add(new BasicNameValuePair("fb_guests", data.get("fb_guests")));
			   }
			   if (data.containsKey("promote_mitmi")){
				   nameValuePairs.add(new BasicNameValuePair("promote_mitmi", data.get("promote_mitmi")));
			   }
			   if (data.containsKey("facebook_token")){
				   nameValuePairs.add(new BasicNameValuePair("facebook_token", data.get("facebook_token")));
			   }
			   if (data.containsKey("picture_url")){
				   nameValuePairs.add(new BasicNameValuePair("picture_url", data.get("picture_url")));
			   }
			   if (data.containsKey("enabled")){
				   nameValuePairs.add(new BasicNameValuePair("enabled", data.get("enabled")));
			   }
			   if (data.containsKey("interests")){
				   nameValuePairs.add(new BasicNameValuePair("interests", data.get("interests")));
			   }
			   if (data.containsKey("interest_id")){
				   nameValuePairs.add(new BasicNameValuePair("interest_id", data.get("interest_id")));
			   }
			   if (data.containsKey("source")){
				   nameValuePairs.add(new BasicNameValuePair("source", data.get("source")));
			   }
			   if (data.containsKey("channels_ids")){
				   nameValuePairs.add(new BasicNameValuePair("channels_ids", data.get("channels_ids")));
			   }
			   if (data.containsKey("contacts")){
				   nameValuePairs.add(new BasicNameValuePair("contacts", data.get("contacts")));
			   }
			   // Values are percent-encoded as UTF-8; for example, a message "a b&c" is sent as
			   // message=a+b%26c.
			   ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);

			   // The method string is compared case-sensitively, so "post" sends nothing and
			   // returns "".
			   if (method.equals("POST")){
				   HttpPost post = new HttpPost(URL);
				   post.setEntity(ent);
				   if (isServerURL(URL)) {
					   post.setHeader("Authorization", get64Auth(prefs));
				   }
				   response = client.execute(post);
				   resEntity = response.getEntity();
			   } else if (method.equals("PUT")){
				   HttpPut put = new HttpPut(URL);
			       put.setEntity(ent);
			       if (isServerURL(URL)) {
			           put.setHeader("Authorization", get64Auth(prefs));
			       }
				   response = client.execute(put);
				   resEntity = response.getEntity();
			   } else if (method.equals("DELETE")){
				   // The form entity built above is not attached here, because this DELETE carries
				   // no body and any data only matters through the URL.
				   HttpDelete delete = new HttpDelete(URL);
				   if (isServerURL(URL)) {
					   delete.setHeader("Authorization", get64Auth(prefs));
				   }
				   response = client.execute(delete);
				   resEntity = response.getEntity();
			   }
			   if (resEntity != null) {
				   // Reads the whole body with the charset the response declares, or the library
				   // default. The status code is not inspected, so error bodies are returned like
				   // successes.
				   res = EntityUtils.toString(resEntity);
			   }
		 } catch (Exception e){
			 e.printStackTrace();
			 // Rethrows after logging, so callers must handle failures themselves.
			 throw e;
		 } finally{
			 client.getConnectionManager().shutdown();
		 }
		return res;
	}

	/**
	 * Sends an RSVP as a form-encoded PUT and discards the response. Failures are only logged,
	 * never thrown, so callers get no signal that the request failed.
	 */
	public static void putRsvpActivity(String URL, HashMap<String, String> data, SharedPreferences prefs){
		URL = toServer(URL);

		 DefaultHttpClient client = new DefaultHttpClient();
		 try{
			   HttpPut put = new HttpPut(URL);
			   if (isServerURL(URL)) {
				   put.setHeader("Authorization", get64Auth(prefs));
			   }
			   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			   if (data.containsKey("activity_id")){
				   // The value read from key activity_id is sent under the form name activiy_id,
				   // so the receiving side must read that exact name.
				   nameValuePairs.add(new BasicNameValuePair("activiy_id", data.get("activity_id")));
			   }
			   if (data.containsKey("guest")){
				   nameValuePairs.add(new BasicNameValuePair("guest", data.get("guest")));
			   }
			   if (data.containsKey("response")){
				   nameValuePairs.add(new BasicNameValuePair("response", data.get("response")));
			   }
			   if (data.containsKey("fb_token")){
				   nameValuePairs.add(new BasicNameValuePair("fb_token", data.get("fb_token")));
			   }
			   // Only the four keys checked above are sent; any other entry in data is ignored.
			   UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			   put.setEntity(ent);

			   HttpResponse responsePUT = client.execute(put);
			   HttpEntity resEntity = responsePUT.getEntity();
			   if (resEntity != null) {
				   // The body is read and thrown away, which consumes the entity before the client
				   // shuts down.
				   EntityUtils.toString(resEntity);
			   }
		 }catch (Exception e){
			 e.printStackTrace();
		 } finally{
			 client.getConnectionManager().shutdown();
		 }
	}

	/**
	 * Builds a multipart/form-data request, with an optional JPEG and text parts, and returns the
	 * response body. The method is POST only for the exact string "POST"; any other value,
	 * "DELETE" included, sends a PUT. Credentials come from Prefs.get(context), not from a
	 * caller-supplied SharedPreferences.
	 */
	public static String postMultiPart(String URL, HashMap<String, String> data, String method, Context context) throws Exception{
		URL = toServer(URL);

		String res = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try{
			HttpPost post = new HttpPost(URL);
			// Both request objects are created up front; only the one chosen by method is
			// executed.
			HttpPut put = new HttpPut(URL);
			HttpResponse response;
			HttpEntity resEntity;

			StringBody stringName = null;
			StringBody stringEmail = null;
			StringBody stringPhone = null;
			StringBody stringPass = null;
			StringBody stringAvailability = null;
			StringBody stringStatus = null;
			StringBody stringLat = null;
			StringBody stringLon = null;
			StringBody stringUserID = null;
			StringBody stringCommentContent = null;
			StringBody stringNoteFrom = null;
			StringBody stringNoteTo = null;
			StringBody stringNoteToOthers = null;
			StringBody stringNotePlaceID = null;
			StringBody stringNoteContent = null;
			StringBody stringNumberAndEmails = null;
			StringBody stringAccessToken = null;
			StringBody stringDescription = null;
			StringBody stringPlaceID = null;
			StringBody stringDateIni = null;
			StringBody stringDateEnd = null;
			StringBody stringVisibility = null;
			StringBody stringCategory = null;
			StringBody stringNotify = null;
			StringBody stringUserIDS = null;
			StringBody stringFbGuests = null;
			StringBody stringFbPrivacy = null;
			StringBody stringTwitterToken = null;
			StringBody stringTwitterTokenSecret = null;
			StringBody stringFbToken = null;
			StringBody stringPlaceSource = null;
			StringBody stringType = null;
			StringBody stringChannelIDS = null;
			StringBody stringFacebookToken = null;
			StringBody stringPromoteMitmi = null;
			StringBody stringPictureURL = null;
			StringBody stringTimeZone = null;
			StringBody stringDateInterval = null;
			StringBody stringLanguage = null;
			StringBody stringUserLat = null;
			StringBody stringUserLon = null;
			StringBody stringBirthday = null;
			StringBody stringHometown = null;
			StringBody stringHometownRef = null;
			StringBody stringMessage = null;
			StringBody stringSender = null;
			StringBody stringPlaceLat = null;
			StringBody stringPlaceLon = null;
			StringBody stringPlaceName = null;
			StringBody stringPrefix = null;
			StringBody stringCountry = null;

			byte[] dataPicture = null;
			// If both keys are present, "picture" wins and "commentPicture" is ignored; both end
			// up in the same "picture" part.
			if (data.get("picture") != null || data.get("commentPicture") != null) {
				Uri uri = null;
				if (data.get("picture") != null) {
					uri = Uri.parse(data.get("picture"));
				} else if (data.get("commentPicture") != null) {
					uri = Uri.parse(data.get("commentPicture"));
				}
				// A FileNotFoundException from the first open inside decodeUri propagates and is
				// rethrown. A null bitmap, from a failed decode or an out-of-memory error, just
				// means no picture part is sent.
				Bitmap bitmap = decodeUri(uri, context);
				if (bitmap != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Re-encodes as JPEG at quality 70, whatever the source format was, so the
					// upload is always image/jpeg.
					bitmap.compress(CompressFormat.JPEG, 70, bos);
					dataPicture = bos.toByteArray();
					// Asks for a collection so the decoded bitmap's memory can be reclaimed before
					// the upload; the bitmap itself is not recycled.
					System.gc();
				}
			}


			// Unlike postMethod, each field here is added only when its value is non-null, and
			// several keys are renamed on the wire, such as email sent as "mail" and q sent as
			// "q".
			if (data.get("name") != null) {
				stringName = new StringBody(data.get("name"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("email") != null) {
				stringEmail = new StringBody(data.get("email"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("phone") != null) {
				stringPhone = new StringBody(data.get("phone"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("password") != null) {
				stringPass = new StringBody(data.get("password"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("availability") != null) {
				stringAvailability = new StringBody(data.get("availability"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("status_content") != null) {
				stringStatus = new StringBody(data.get("status_content"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("lat") != null) {
				stringLat = new StringBody(data.get("lat"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("lon") != null) {
				stringLon = new StringBody(data.get("lon"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("user_id") != null) {
				stringUserID = new StringBody(data.get("user_id"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("commentContent") != null) {
				stringCommentContent = new StringBody(data.get("commentContent"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("noteContent") != null) {
				stringNoteContent = new StringBody(data.get("noteContent"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("noteFrom") != null) {
				stringNoteFrom = new StringBody(data.get("noteFrom"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("notePlaceID") != null) {
				stringNotePlaceID = new StringBody(data.get("notePlaceID"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("noteTo") != null) {
				stringNoteTo = new StringBody(data.get("noteTo"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("others_email") != null) {
				stringNoteToOthers = new StringBody(data.get("others_email"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("q") != null) {
				stringNumberAndEmails = new StringBody(data.get("q"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("access_token") != null) {
				stringAccessToken = new StringBody(data.get("access_token"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("description") != null) {
				stringDescription = new StringBody(data.get("description"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("place_id") != null) {
				stringPlaceID = new StringBody(data.get("place_id"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("date_ini") != null) {
				stringDateIni = new StringBody(data.get("date_ini"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("date_end") != null) {
				stringDateEnd = new StringBody(data.get("date_end"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("visibility") != null) {
				stringVisibility = new StringBody(data.get("visibility"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("category") != null) {
				stringCategory = new StringBody(data.get("category"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("notify") != null) {
				stringNotify = new StringBody(data.get("notify"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("user_ids") != null) {
				stringUserIDS = new StringBody(data.get("user_ids"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("fb_guests") != null) {
				stringFbGuests = new StringBody(data.get("fb_guests"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("fb_privacy") != null) {
				stringFbPrivacy = new StringBody(data.get("fb_privacy"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("twitter_token") != null) {
				stringTwitterToken = new StringBody(data.get("twitter_token"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("twitter_token_secret") != null) {
				stringTwitterTokenSecret = new StringBody(data.get("twitter_token_secret"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("fb_token") != null) {
				stringFbToken = new StringBody(data.get("fb_token"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("place_source") != null) {
				stringPlaceSource = new StringBody(data.get("place_source"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("type") != null) {
				stringType = new StringBody(data.get("type"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("channel_ids") != null) {
				stringChannelIDS = new StringBody(data.get("channel_ids"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("promote_mitmi") != null) {
				stringPromoteMitmi = new StringBody(data.get("promote_mitmi"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("facebook_token") != null) {
				stringFacebookToken = new StringBody(data.get("facebook_token"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("picture_url") != null) {
				stringPictureURL = new StringBody(data.get("picture_url"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("date_interval") != null) {
				stringDateInterval = new StringBody(data.get("date_interval"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("timezone") != null) {
				stringTimeZone = new StringBody(data.get("timezone"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("language") != null) {
				stringLanguage = new StringBody(data.get("language"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("user_lat") != null) {
				stringUserLat = new StringBody(data.get("user_lat"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("user_lon") != null) {
				stringUserLon = new StringBody(data.get("user_lon"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("birthday") != null) {
				stringBirthday = new StringBody(data.get("birthday"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("hometown_reference") != null) {
				stringHometownRef = new StringBody(data.get("hometown_reference"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("hometown_name") != null) {
				stringHometown = new StringBody(data.get("hometown_name"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("message") != null) {
				stringMessage = new StringBody(data.get("message"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("sender_id") != null) {
				stringSender = new StringBody(data.get("sender_id"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("place_lat") != null) {
				stringPlaceLat = new StringBody(data.get("place_lat"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("place_lon") != null) {
				stringPlaceLon = new StringBody(data.get("place_lon"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("place_name") != null) {
				stringPlaceName = new StringBody(data.get("place_name"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("dialing_code") != null) {
				stringPrefix = new StringBody(data.get("dialing_code"), "text/plain", Charset.forName(HTTP.UTF_8));
			}
			if (data.get("country") != null) {
				stringCountry = new StringBody(data.get("country"), "text/plain", Charset.forName(HTTP.UTF_8));
			}

			// BROWSER_COMPATIBLE mode writes only a Content-Disposition header per part, which
			// keeps the request close to what a browser form would send.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			// The picture part is added only after a successful decode and compress, so a key with
			// an unreadable URI produces a request without an image.
			if (dataPicture != null){
				if (data.get("picture") != null){
					reqEntity.addPart("picture", new ByteArrayBody(dataPicture, "image/jpeg", "photo.jpg"));
				} else if (data.get("commentPicture") != null){
					reqEntity.addPart("picture", new ByteArrayBody(dataPicture, "image/jpeg", "photo.jpg"));
				}
			}

			if (stringName != null){
				reqEntity.addPart("name", stringName);
			}
			if (stringEmail != null){
				// The email value goes out under the part name "mail", not "email".
				reqEntity.addPart("mail", stringEmail);
			}
			if (stringPhone != null){
				reqEntity.addPart("phone", stringPhone);
			}
			if (stringPass != null){
				reqEntity.addPart("password", stringPass);
			}
			if (stringAvailability != null){
				reqEntity.addPart("availability", stringAvailability);
			}
			if (stringStatus != null){
				reqEntity.addPart("status_content", stringStatus);
			}
			if (stringLat != null){
				reqEntity.addPart("lat", stringLat);
			}
			if (stringLon != null){
				reqEntity.addPart("lon", stringLon);
			}
			if (stringUserID != null){
				reqEntity.addPart("user_id", stringUserID);
			}
			if (stringCommentContent != null){
				// commentContent and noteContent both map to the part "content"; if both are
				// present, two parts with that name are sent.
				reqEntity.addPart("content", stringCommentContent);
			}
			if (stringNoteContent != null){
				reqEntity.addPart("content", stringNoteContent);
			}
			if (stringNoteFrom != null){
				reqEntity.addPart("from", stringNoteFrom);
			}
			if (stringNoteTo != null){
				reqEntity.addPart("to", stringNoteTo);
			}
			if (stringNoteToOthers != null){
				reqEntity.addPart("others_email", stringNoteToOthers);
			}
			if (stringNotePlaceID != null){
				// notePlaceID and place_id both produce a "place_id" part, so supplying both sends
				// that name twice.
				reqEntity.addPart("place_id", stringNotePlaceID);
			}
			if (stringNumberAndEmails != null){
				reqEntity.addPart("q", stringNumberAndEmails);
			}
			if (stringAccessToken != null){
				reqEntity.addPart("access_token", stringAccessToken);
			}
			if (stringDescription != null){
				reqEntity.addPart("description", stringDescription);
			}
			if (stringPlaceID != null){
				reqEntity.addPart("place_id", stringPlaceID);
			}
			if (stringDateIni != null){
				reqEntity.addPart("date_ini", stringDateIni);
			}
			if (stringDateEnd != null){
				reqEntity.addPart("date_end", stringDateEnd);
			}
			if (stringVisibility != null){
				reqEntity.addPart("visibility", stringVisibility);
			}
			if (stringCategory != null){
				reqEntity.addPart("category", stringCategory);
			}
			if (stringNotify != null){
				reqEntity.addPart("notify", stringNotify);
			}
			if (stringUserIDS != null){
				reqEntity.addPart("user_ids", stringUserIDS);
			}
			if (stringFbGuests != null){
				reqEntity.addPart("fb_guests", stringFbGuests);
			}
			if (stringFbPrivacy != null){
				reqEntity.addPart("fb_privacy", stringFbPrivacy);
			}
			if (stringTwitterToken != null){
				reqEntity.addPart("twitter_token", stringTwitterToken);
			}
			if (stringTwitterTokenSecret != null){
				reqEntity.addPart("twitter_token_secret", stringTwitterTokenSecret);
			}
			if (stringFbToken != null){
				reqEntity.addPart("fb_token", stringFbToken);
			}
			if (stringPlaceSource != null){
				reqEntity.addPart("place_source", stringPlaceSource);
			}
			if (stringType != null){
				reqEntity.addPart("type", stringType);
			}
			if (stringChannelIDS != null){
				reqEntity.addPart("channel_ids", stringChannelIDS);
			}
			if (stringPromoteMitmi != null){
				reqEntity.addPart("promote_mitmi", stringPromoteMitmi);
			}
			if (stringFacebookToken != null){
				reqEntity.addPart("facebook_token", stringFacebookToken);
			}
			if (stringPictureURL != null){
				reqEntity.addPart("picture_url", stringPictureURL);
			}
			if (stringDateInterval != null){
				reqEntity.addPart("date_interval", stringDateInterval);
			}
			if (stringTimeZone != null){
				reqEntity.addPart("timezone", stringTimeZone);
			}
			if (stringLanguage != null){
				reqEntity.addPart("language", stringLanguage);
			}
			if (stringUserLat != null){
				reqEntity.addPart("user_lat", stringUserLat);
			}
			if (stringUserLon != null){
				reqEntity.addPart("user_lon", stringUserLon);
			}
			if (stringBirthday != null){
				reqEntity.addPart("birthday", stringBirthday);
			}
			if (stringHometownRef != null){
				reqEntity.addPart("hometown_reference", stringHometownRef);
			}
			if (stringHometown != null){
				reqEntity.addPart("hometown_name", stringHometown);
			}
			if (stringMessage != null){
				reqEntity.addPart("message", stringMessage);
			}
			if (stringSender != null){
				reqEntity.addPart("sender_id", stringSender);
			}
			if (stringPlaceLat != null){
				reqEntity.addPart("place_lat", stringPlaceLat);
			}
			if (stringPlaceLon != null){
				reqEntity.addPart("place_lon", stringPlaceLon);
			}
			if (stringPlaceName != null){
				reqEntity.addPart("place_name", stringPlaceName);
			}
			if (stringPrefix != null){
				reqEntity.addPart("dialing_code", stringPrefix);
			}
			if (stringCountry != null){
				reqEntity.addPart("country", stringCountry);
			}

			// Exact, case-sensitive match; everything else falls through to the PUT branch.
			if (method.equals("POST")){
				post.setEntity(reqEntity);
				if (isServerURL(URL)) {
					// Reads credentials through Prefs.get(context) instead of a passed
					// SharedPreferences, so this path depends on whatever store that helper
					// returns.
					post.setHeader("Authorization", get64Auth(Prefs.get(context)));
				}
				response = client.execute(post);
				resEntity = response.getEntity();
			} else {
				// Reached for any method other than "POST", so a caller passing "DELETE" or a typo
				// still sends a PUT with the full multipart body.
				put.setEntity(reqEntity);
				if (isServerURL(URL)) {
					put.setHeader("Authorization", get64Auth(Prefs.get(context)));
				}
				response = client.execute(put);
				resEntity = response.getEntity();
			}

			if (resEntity != null) {
				res = EntityUtils.toString(resEntity);
			}
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally{
			client.getConnectionManager().shutdown();
		}

		return res;
	}

	/**
	 * Sends an authenticated DELETE to the rewritten URL and ignores the body. Unlike
	 * putRsvpActivity, failures are rethrown after logging.
	 */
	public static void cancelActivity(String URL, SharedPreferences prefs) throws Exception{
		URL = toServer(URL);

		DefaultHttpClient client = new DefaultHttpClient();
		try{
			HttpDelete delete = new HttpDelete(URL);
			if (isServerURL(URL)) {
				delete.setHeader("Authorization", get64Auth(prefs));
			}

			HttpResponse responseDelete = client.execute(delete);
			HttpEntity resEntity = responseDelete.getEntity();
			if (resEntity != null) {

				// The body is read only to consume the entity; the HTTP status is not checked, so
				// a non-2xx reply still returns normally.
				EntityUtils.toString(resEntity);
			}
		}catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally{
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns a bitmap downsampled by a power of two so that its shorter side stays at least 320
	 * px when the source allows it, or null when decoding fails. It needs a URI the content
	 * resolver can open twice, because the bounds pass uses up the first stream.
	 */
	public static Bitmap decodeUri(Uri selectedImage, Context context) throws FileNotFoundException {
		Bitmap bitmapScaled = null;

		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
		// allocates no pixels, which makes the size check cheap.
		o.inJustDecodeBounds = true;
		o.inPurgeable = true;
		o.inInputShareable = true;
		// A missing or unopenable URI throws FileNotFoundException here, before the try, so it
		// reaches the caller instead of returning null.
		InputStream boundsStream = context.getContentResolver().openInputStream(selectedImage);
		try {
			BitmapFactory.decodeStream(boundsStream, null, o);
		} finally {
			closeQuietly(boundsStream);
		}

		// If the bounds pass could not read the image, these are -1, the loop below breaks at
		// once, and scale stays 1.
		int width_tmp = o.outWidth
		   , height_tmp = o.outHeight;

		int scale = 1;

		// Double the sample size while both sides stay at least 320 px after halving
		while (true) {
		   // Halving stops as soon as either side would drop under 320. For example, 2000x1500
		   // gives 1000x750 (scale 2), then 500x375 (scale 4); the next halving would give 250, so
		   // scale ends at 4. An image under 640 px on either side keeps scale 1.
		   if (width_tmp / 2 < 320 || height_tmp / 2 < 320) break;

		   width_tmp /= 2;
		   height_tmp /= 2;
		   scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		// inSampleSize tells the decoder to keep every scale-th pixel in each direction, so scale
		// 4 turns 2000x1500 into about 500x375 and cuts memory roughly sixteenfold.
		o2.inSampleSize = scale;

		try{
			// Reopened because the first stream was read to its end; inside this try, a failure to
			// reopen is logged and the method returns null rather than throwing.
			InputStream scaledStream = context.getContentResolver().openInputStream(selectedImage);
			try {
				bitmapScaled = BitmapFactory.decodeStream(scaledStream, null, o2);
			} finally {
				closeQuietly(scaledStream);
			}
		} catch (OutOfMemoryError e){
			// An out-of-memory error during the full decode is caught and logged, so the caller
			// gets null instead of a crashed thread.
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		// Null when the second open, the decode or memory failed; callers must check before using
		// it.
		return bitmapScaled;
	}

	/**
	 * Closes a stream without throwing: null is ignored and any close failure is only logged,
	 * which lets finally blocks use it without hiding an earlier exception.
	 */
	public static void closeQuietly(InputStream in){
		if (in == null) return;
		try {
			in.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
