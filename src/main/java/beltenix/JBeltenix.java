package beltenix;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Program start: opens the wizard window. "-develop" turns on the develop-only tools.
 */
public class JBeltenix {

	private static boolean bDevelop = false;

	/**
	 * Toolbar image; the icon art is a blank placeholder under /beltenix/icons/.
	 */
	public static class jResource {
		public final ImageIcon icon;

		public jResource(ImageIcon icon) {
			this.icon = icon;
		}
	}

	public static void main(String[] args) {
		// Assigned on every call, so a later main without the flag turns the develop tools off
		// again.
		bDevelop = Arrays.asList(args).contains("-develop");
		// The window is built on the event thread, so main returns before it exists.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new jMainFrame().setVisible(true);
			}
		});
	}

	public static boolean isDevelop() {
		return bDevelop;
	}

	/**
	 * Makes the folder together with any missing parent.
	 * @return true if the folder exists afterwards.
	 */
	public static boolean createDirectory(String sPath) {
		File iDirectory = new File(sPath);
		// mkdirs returns false when the folder already exists, hence the isDirectory check.
		return iDirectory.mkdirs() || iDirectory.isDirectory();
	}

	public static jResource getResource(int index) {
		// Relative to the beltenix package; a missing image gives a jResource whose icon is null.
		URL iURL = JBeltenix.class.getResource("icons/" + index + ".png");
		return new jResource(iURL == null ? null : new ImageIcon(iURL));
	}
}
