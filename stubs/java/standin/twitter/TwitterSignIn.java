/*
 * Stand-in for the Twitter sign-in (OAuth) service, which cannot be had: signing in always
 * succeeds and hands back a new access token and secret. The stand-in backend takes the
 * token as naming a Twitter account.
 */
package standin.twitter;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TwitterSignIn {

	public interface Listener {
		void onSignedIn(String token, String tokenSecret);
	}

	/** Signs in and calls back on the main thread. */
	public static void signIn(final Listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSignedIn("tw-" + UUID.randomUUID(), UUID.randomUUID().toString());
			}
		});
	}
}
