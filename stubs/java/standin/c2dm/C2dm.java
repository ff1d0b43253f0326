/*
 * Stand-in for Google's C2DM push service, which cannot be had: its part on the device
 * (answering an app's REGISTER and UNREGISTER requests with a REGISTRATION broadcast) and
 * its server's send call (delivering a message to the registered device as a RECEIVE
 * broadcast). Registrations are kept in memory.
 */
package standin.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class C2dm {

	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** A registered app: the device it runs on, its package and the sender it may hear from. */
	private static class Registration {
		Context device;
		String app;
		String sender;
	}

	private static final Map<String, Registration> registrations = new HashMap<String, Registration>();
	private static int nextId = 1;

	/** Whether the device's push service takes this request (an intent an app started as a service). */
	public static boolean handles(Intent request) {
		return REGISTER.equals(request.getAction()) || UNREGISTER.equals(request.getAction());
	}

	/** The device's part: answers an app's REGISTER or UNREGISTER request. */
	public static synchronized void handle(Context device, Intent request) {
		PendingIntent app = request.getParcelableExtra("app");
		if (app == null) {
			return;
		}
		String pkg = app.getCreatorPackage();
		Intent answer = new Intent(REGISTRATION);
		if (REGISTER.equals(request.getAction())) {
			if (request.getStringExtra("sender") == null) {
				answer.putExtra("error", "MISSING_SENDER");
			} else {
				String id = "c2dm-" + pkg + "-" + nextId++;
				Registration registration = new Registration();
				registration.device = device.getApplicationContext();
				registration.app = pkg;
				registration.sender = request.getStringExtra("sender");
				registrations.put(id, registration);
				answer.putExtra("registration_id", id);
			}
		} else {
			registrations.values().removeIf(r -> r.app.equals(pkg));
			answer.putExtra("unregistered", pkg);
		}
		deliver(device, pkg, answer);
	}

	/**
	 * The server's send call: delivers the data, each entry an extra, to the app registered
	 * under the id for this sender. False if none is.
	 */
	public static synchronized boolean send(String sender, String registrationId, Map<String, String> data) {
		Registration registration = registrations.get(registrationId);
		if (registration == null || !registration.sender.equals(sender)) {
			return false;
		}
		Intent message = new Intent(RECEIVE);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			message.putExtra(entry.getKey(), entry.getValue());
		}
		deliver(registration.device, registration.app, message);
		return true;
	}

	private static void deliver(Context device, String app, Intent intent) {
		intent.setPackage(app);
		intent.addCategory(app);
		device.sendBroadcast(intent);
	}
}
