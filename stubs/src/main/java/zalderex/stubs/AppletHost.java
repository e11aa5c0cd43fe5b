/*
 * Stand-in for the browser's part: loads the applet with the parameters given as name=value
 * arguments, sets the JVM's CookieHandler as a browser does, calls init and start, then for each
 * stdin line "method arg..." calls that public applet method as the page's script would and prints
 * the result. At end of input it calls stop and destroy.
 */
package zalderex.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost {
	public static final String APPLET = "seltavio.eft.jclient.EFTApplet";

	public static void main(String[] args) throws Exception {
		final Map<String, String> params = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		CookieHandler.setDefault(new CookieManager());
		Applet applet = load(params);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			try {
				System.out.println(call(applet, words));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	/**
	 * Makes the applet with these parameters, the current folder as code and document base, and
	 * calls init and start.
	 */
	public static Applet load(final Map<String, String> params) throws Exception {
		final URL base = new File(".").getAbsoluteFile().toURI().toURL();
		Applet applet = (Applet) Class.forName(APPLET).getConstructor().newInstance();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Calls the public applet method named by the first word with the other words as arguments.
	 */
	public static Object call(Applet applet, String[] words) throws Exception {
		for (Method m : applet.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String w = words[i + 1];
					args[i] = types[i] == long.class ? Long.valueOf(w) : types[i] == int.class ? Integer.valueOf(w)
							: types[i] == boolean.class ? Boolean.valueOf(w) : w;
				}
				return m.invoke(applet, args);
			}
		}
		throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
	}
}
