package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Runs the page stand-in on a folder of documents as a user's page does, and keeps what the
 * page saw: its output (callbacks, status lines), the messages the applet showed (each closed
 * once read), and the pages that came out of the printer.
 */
final class Page {

	final File folder;
	String out;
	final List<String> messages = new ArrayList<>();
	final List<BufferedImage> pages = new ArrayList<>();
	/** The button pressed in a print dialog */
	String printDialogButton = "Print";
	int printDialogs;

	Page(File folder) {
		this.folder = folder;
	}

	Page run(String... args) throws Exception {
		// A fresh folder per run, named through printed.dir, so only this run's pages are read
		// back.
		File printed = Files.createTempDirectory(folder.toPath(), "printed").toFile();
		System.setProperty("printed.dir", printed.getPath());
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Output is kept and also passed on to the console; the stream flushes automatically.
		System.setOut(new PrintStream(captured, true) {
			@Override
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				console.write(b, off, len);
			}
		});
		// A daemon thread answers dialogs while AppletPage.run blocks; an interrupt ends its sleep
		// and so its loop.
		Thread closer = new Thread(this::closeDialogs);
		closer.setDaemon(true);
		closer.start();
		try {
			String[] all = new String[args.length + 1];
			all[0] = folder.getPath();
			System.arraycopy(args, 0, all, 1, args.length);
			host.AppletPage.run(all);
		} finally {
			// The closer is stopped and System.out restored even when run throws.
			closer.interrupt();
			System.setOut(console);
		}
		out = captured.toString();
		String[] files = printed.list();
		// Sorted by file name, so pages come in the order of their names.
		Arrays.sort(files);
		for (String file : files) {
			pages.add(ImageIO.read(new File(printed, file)));
		}
		return this;
	}

	private void closeDialogs() {
		try {
			while (true) {
				Thread.sleep(200);
				for (Window window : Window.getWindows()) {
					// A dialog holding a JOptionPane is a message: its text is kept and it is
					// closed. Any other dialog gets its button named printDialogButton pressed.
					if (window instanceof JDialog && window.isShowing()) {
						JDialog dialog = (JDialog) window;
						List<JOptionPane> panes = find(dialog, JOptionPane.class);
						if (!panes.isEmpty()) {
							messages.add(String.valueOf(panes.get(0).getMessage()));
							// invokeAndWait disposes on the event thread and waits, so the next
							// pass does not see the same dialog showing.
							SwingUtilities.invokeAndWait(dialog::dispose);
						} else {
							for (AbstractButton button : find(dialog, AbstractButton.class)) {
								if (printDialogButton.equals(button.getText())) {
									printDialogs++;
									SwingUtilities.invokeAndWait(button::doClick);
								}
							}
						}
					}
				}
			}
		} catch (Exception stopped) {
		}
	}

	/**
	 * Searches the whole component tree depth first, also inside components that match.
	 */
	private static <T> List<T> find(java.awt.Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (java.awt.Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof java.awt.Container) {
				found.addAll(find((java.awt.Container) child, type));
			}
		}
		return found;
	}

	/** Page n of a test document: a square at (20, 20) whose colour tells the page, on white */
	static BufferedImage picture(int n) {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		g.setColor(pageColor(n));
		g.fillRect(20, 20, 100, 100);
		g.dispose();
		return image;
	}

	static Color pageColor(int n) {
		// n counts from 1; page 5 has page 1's red again.
		return new Color[] { Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA }[(n - 1) % 4];
	}

	/** The colour printed at a point of the image, which the printer puts at (72, 72) */
	static Color at(BufferedImage page, int x, int y) {
		return new Color(page.getRGB(72 + x, 72 + y));
	}
}
