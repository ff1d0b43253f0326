/*
 * Stand-in backend (see Backend): the calls for interest channels (issue: feed and channels).
 */
package standin.backend;

public class ChannelsApi {

	static void register(final Backend b) {
	}
}
