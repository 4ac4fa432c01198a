// Stand-in for the browser page that loads the applet and for its web server, which can't be had
// here. It serves a folder over HTTP on the loopback address (port: system property "page.port",
// default 8765) and makes that the document base; a request whose query holds PageNo=N is answered
// with page N of that document, the file named with -N before its extension (doc.tif?PageNo=2 is
// doc-2.tif). It puts unnamed.PrintApplet into a Frame, gives it the <param>s from NAME=VALUE
// arguments, calls init() and start(), makes the page's calls given as arguments, such as
// "printDocument(doc.tif,doc.ann,1,1)", waits while the applet prints at an argument "wait" and
// at the end, then calls destroy().
// Usage: host.AppletPage FOLDER [NAME=VALUE | CALL(ARG,...) | wait]...
package host;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletPage implements AppletStub, AppletContext {

	private final Map<String, String> params = new HashMap<>();
	private final URL documentBase;

	private AppletPage(URL documentBase) {
		this.documentBase = documentBase;
	}

	public static void main(String[] args) throws Exception {
		run(args);
		System.exit(0);
	}

	public static void run(String... args) throws Exception {
		File folder = new File(args[0]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("page.port", 8765)), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			Matcher page = Pattern.compile("PageNo=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
			if (page.find()) {
				String name = file.getName();
				int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
				file = new File(file.getParentFile(), name.substring(0, dot) + "-" + page.group(1) + name.substring(dot));
			}
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AppletPage page = new AppletPage(new URL("http://localhost:" + server.getAddress().getPort() + "/index.html"));
		Frame frame = new Frame("Acme Print Applet page");
		try {
			Applet applet = (Applet) Class.forName("unnamed.PrintApplet").getDeclaredConstructor().newInstance();
			applet.setStub(page);
			frame.add(applet);
			frame.setSize(320, 200);
			frame.setVisible(true);
			for (String arg : args) {
				if (arg.indexOf('(') < 0 && arg.indexOf('=') > 0) {
					page.params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
				}
			}
			applet.init();
			applet.start();
			for (int i = 1; i < args.length; i++) {
				if (args[i].equals("wait")) {
					waitWhilePrinting(applet);
				} else if (args[i].indexOf('(') > 0) {
					System.out.println("call " + args[i] + " returned " + call(applet, args[i]));
				}
			}
			waitWhilePrinting(applet);
			applet.destroy();
		} finally {
			frame.dispose();
			server.stop(0);
		}
	}

	private static void waitWhilePrinting(Applet applet) throws Exception {
		while (Integer.valueOf(2).equals(applet.getClass().getMethod("getPrintStatus").invoke(applet))) {
			Thread.sleep(100);
		}
	}

	// Calls the applet's public method of that name and argument count whose parameter types fit
	// the arguments, preferring the one with the most int, boolean and Font parameters.
	private static Object call(Applet applet, String call) throws Exception {
		String name = call.substring(0, call.indexOf('(')).trim();
		String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
		String[] words = inner.trim().isEmpty() ? new String[0] : inner.split(",", -1);
		Method best = null;
		Object[] bestArgs = null;
		int bestTyped = -1;
		for (Method method : applet.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != words.length) {
				continue;
			}
			Object[] values = new Object[words.length];
			int typed = 0;
			try {
				for (int i = 0; i < words.length; i++) {
					String word = words[i].trim();
					if (types[i] == int.class) {
						values[i] = Integer.parseInt(word);
					} else if (types[i] == boolean.class) {
						if (!word.equals("true") && !word.equals("false")) {
							throw new IllegalArgumentException(word);
						}
						values[i] = Boolean.valueOf(word);
					} else if (types[i] == String.class || types[i] == Font.class) {
						values[i] = word.equals("null") ? null : types[i] == Font.class ? Font.decode(word) : word;
						continue;
					} else {
						throw new IllegalArgumentException(types[i].getName());
					}
					typed++;
				}
			} catch (IllegalArgumentException doesNotFit) {
				continue;
			}
			if (typed > bestTyped) {
				best = method;
				bestArgs = values;
				bestTyped = typed;
			}
		}
		if (best == null) {
			throw new NoSuchMethodException(call);
		}
		return best.invoke(applet, bestArgs);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return documentBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return java.awt.Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
