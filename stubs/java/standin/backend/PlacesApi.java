/*
 * Stand-in backend (see Backend): the calls for places and deals (issue: places).
 */
package standin.backend;

public class PlacesApi {

	static void register(final Backend b) {
	}
}
