// Does an applet host's part for TimeSet: a code base, a window, then init() and start().
// Run: java -cp target/classes examples/AppletHost.java [code-base-URL]
// The default code base is the working directory's file: URL, so the applet connects to localhost.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

import timeset.TimeSet;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
	final URL codeBase;

	AppletHost(URL codeBase) {
		this.codeBase = codeBase;
	}

	public static void main(String[] args) throws Exception {
		TimeSet applet = show(args.length > 0 ? new URL(args[0]) : new File(".").toURI().toURL());
		applet.init();
		applet.start();
	}

	// Creates the applet with its stub and shows it in a window that ends the program when closed.
	static TimeSet show(URL codeBase) {
		TimeSet applet = new TimeSet();
		applet.setStub(new AppletHost(codeBase));
		JFrame frame = new JFrame("TimeSet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(290, 200);
		frame.setVisible(true);
		return applet;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
