/*
 * Stand-in backend (see Backend): the calls for plans: lists, create, info, rsvp, edit (issue: plans).
 */
package standin.backend;

public class PlansApi {

	static void register(final Backend b) {
	}
}
