/*
 * Stand-in backend (see Backend): the calls for chats, messages and notifications (issue: messages and chat).
 */
package standin.backend;

public class ChatApi {

	static void register(final Backend b) {
	}
}
