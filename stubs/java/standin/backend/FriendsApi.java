/*
 * Stand-in backend (see Backend): the calls for friends, people search, ping-pong (issue: friends).
 */
package standin.backend;

public class FriendsApi {

	static void register(final Backend b) {
	}
}
