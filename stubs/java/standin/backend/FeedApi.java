/*
 * Stand-in backend (see Backend): the calls for feed, comments, photos, check-ins and channels (issue: feed).
 */
package standin.backend;

public class FeedApi {

	static void register(final Backend b) {
	}
}
