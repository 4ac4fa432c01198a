// Stand-in for Netscape's applet privilege manager, which only a Netscape browser had:
// a privilege asked for is granted by the host's own security settings, so nothing is done here.
package netscape.security;

public class PrivilegeManager {

	public static void enablePrivilege(String privilege) {
	}
}
