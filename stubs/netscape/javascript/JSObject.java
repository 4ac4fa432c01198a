// Stand-in for the browser's JavaScript bridge (the page's window object), which can't be had
// outside a browser: a page function called by the applet is printed on one line, e.g.
// "page: isPrintSuccess(1, true)", so that a run and a test can see the callbacks.
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String function, Object[] args) {
		StringBuilder line = new StringBuilder("page: ").append(function).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		return null;
	}
}
