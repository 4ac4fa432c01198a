/*
 * Checks that annotation files print over document images by sampling pixels of the printed pages.
 * Each test writes a document and an annotation file into a temporary folder, runs Page with print
 * commands, and reads the pages and output text it collects. annotations builds the file text from
 * pairs of kind and body. has and inBox look for an exact colour near a point or inside a box.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The annotation file's kinds and the image stamps, printed over the page's image. */
class AnnotationTest {

	/**
	 * Pairs of a section kind and its body lines, placed so that each item has its own part of a
	 * 400 by 300 page. As the assertions read them, Color=255 prints red, 16711680 blue, 65280
	 * green and 65535 yellow, and FillColor=4294967295 leaves the inside unpainted. The last
	 * rectangle frames the cyan square painted on the image, so the image and annotation
	 * coordinates must line up.
	 */
	static final String[] KINDS = {
		"Line", "X1=20\nY1=20\nX2=180\nY2=20\nColor=255\nThickness=3\nStyle=0",
		"Line", "X1=20\nY1=40\nX2=180\nY2=40\nColor=16711680\nThickness=2\nStyle=1",
		"Line", "X1=20\nY1=60\nX2=180\nY2=60\nColor=65280\nThickness=2\nStyle=4",
		"Rectangle", "X1=200\nY1=20\nX2=280\nY2=60\nColor=16711935\nThickness=2\nFillColor=4294967295",
		"Rectangle", "X1=300\nY1=20\nX2=380\nY2=60\nColor=255\nThickness=2\nFillColor=65535",
		"WipeOut", "X1=20\nY1=80\nX2=100\nY2=120\nColor=16777215",
		"Highlight", "X1=120\nY1=80\nX2=200\nY2=120\nColor=65535",
		"Ellipse", "X1=220\nY1=80\nX2=300\nY2=120\nColor=16711680\nThickness=2\nFillColor=4294967295",
		"Ellipse", "X1=310\nY1=80\nX2=390\nY2=120\nColor=16711680\nThickness=1\nFillColor=65280",
		"Freetext", "X1=20\nY1=140\nX2=200\nY2=180\nFontName=Dialog\nFontColor=255\nHeight=-20\nWeight=700\nLinesOfText=1\nLine1=Hello",
		"Stamp", "X1=220\nY1=140\nX2=380\nY2=180\nFontName=Dialog\nFontColor=16711680\nHeight=-24\nText=APPROVED",
		"StickyNote", "X1=20\nY1=200\nX2=120\nY2=260\nColor=65535\nFontColor=0\nHeight=-14\nLinesOfText=1\nLine1=Sticky",
		"Note", "X1=140\nY1=200\nX2=180\nY2=240\nColor=65535",
		"Freehand", "X1=200\nY1=200\nX2=260\nY2=240\nColor=255\nThickness=2\nXPos=200,220,240,260\nYPos=200,240,200,240",
		"Hyperlink", "X1=280\nY1=200\nX2=390\nY2=230\nFontName=Dialog\nFontColor=16711680\nHeight=-16\nLinesOfText=1\nLine1=Link\nHyperlinkName=http://example.org",
		"Stamp", "X1=300\nY1=240\nX2=390\nY2=290\nFileName=1",
		"Rectangle", "X1=145\nY1=257\nX2=175\nY2=287\nColor=255\nThickness=1\nFillColor=4294967295" };

	static final Color GRAY = new Color(200, 200, 200), CYAN = Color.CYAN;

	@TempDir
	File folder;

	/**
	 * Each pair becomes a section named Group1 plus its kind, followed by a TimeOrder whose
	 * seconds are the pair's index, so the items get distinct, rising times. The three Line pairs
	 * share one section name, and each is still expected to print.
	 */
	static String annotations(String... kinds) {
		StringBuilder file = new StringBuilder("[Group1]\nName=Group1\n");
		for (int i = 0; i < kinds.length; i += 2) {
			file.append("[Group1").append(kinds[i]).append("]\n").append(kinds[i + 1])
					.append(String.format("\nTimeOrder=2024-01-01 10:00:%02d\n", i / 2));
		}
		return file.toString();
	}

	@Test
	void everyKindPrintsInPlaceInItsColour() throws Exception {
		BufferedImage gray = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = gray.createGraphics();
		g.setColor(GRAY);
		g.fillRect(0, 0, 400, 300);
		g.setColor(CYAN);
		g.fillRect(150, 262, 20, 20);
		Documents.tiff(new File(folder, "gray.tif"), "LZW", 0, gray);
		// The GIF is the image stamp named by URL_ImageStampFile, and the bitmap stamp item at
		// 300,240 is expected to show it, as the check at 312,250 reads it.
		Documents.write(new File(folder, "stamp.gif"), "gif", Page.picture(2));
		Files.writeString(new File(folder, "all.ann").toPath(), annotations(KINDS));

		BufferedImage page = new Page(folder).run("PrintParameter=3", "URL_ImageStampFile=stamp.gif",
				"printDocument(gray.tif,all.ann)").pages.get(0);

		assertTrue(has(page, 100, 20, Color.RED), "line");
		// The gray pixel at 28,40 lies on the Style=1 line itself, so it must fall in a gap
		// between dashes.
		assertTrue(has(page, 22, 40, Color.BLUE) && Page.at(page, 28, 40).equals(GRAY), "dashed line");
		// Points 4 pixels above and below the Style=4 line near both its ends must be green, which
		// only heads drawn out from the line can reach.
		assertTrue(has(page, 25, 56, Color.GREEN) && has(page, 25, 64, Color.GREEN) && has(page, 175, 56, Color.GREEN),
				"arrow heads");
		assertTrue(has(page, 200, 40, Color.MAGENTA) && Page.at(page, 240, 40).equals(GRAY), "rectangle");
		assertEquals(Color.YELLOW, Page.at(page, 340, 40), "filled rectangle");
		assertEquals(Color.WHITE, Page.at(page, 60, 100), "wipe-out");
		Color highlight = Page.at(page, 160, 100);
		// The highlight must be neither the gray beneath it nor plain yellow: red and green above
		// 215 with blue near 100 show yellow mixed with the gray.
		assertTrue(highlight.getRed() > 215 && highlight.getGreen() > 215 && Math.abs(highlight.getBlue() - 100) < 15,
				"highlight " + highlight);
		assertTrue(has(page, 220, 100, Color.BLUE) && Page.at(page, 260, 100).equals(GRAY), "ellipse");
		assertEquals(Color.GREEN, Page.at(page, 350, 100), "filled ellipse");
		assertTrue(inBox(page, 20, 140, 200, 180, Color.RED), "free text");
		assertTrue(inBox(page, 220, 140, 380, 180, Color.BLUE), "text stamp");
		assertEquals(Color.YELLOW, Page.at(page, 110, 250), "sticky note");
		assertTrue(inBox(page, 20, 200, 120, 260, Color.BLACK), "sticky note text");
		assertEquals(Color.WHITE, Page.at(page, 150, 210), "note icon");
		assertTrue(has(page, 220, 238, Color.RED), "freehand");
		assertTrue(inBox(page, 280, 200, 390, 230, Color.BLUE), "hyperlink");
		assertEquals(Color.GREEN, Page.at(page, 312, 250), "bitmap stamp");
		assertTrue(Page.at(page, 160, 272).equals(CYAN) && has(page, 145, 272, Color.RED), "mark and image agree");
		assertEquals(GRAY, Page.at(page, 390, 160), "outside every item");
	}

	@Test
	void itemsOffASmallerPagePrintOnTheNextPage() throws Exception {
		BufferedImage small = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		small.createGraphics().fillRect(0, 0, 40, 30);
		Documents.tiff(new File(folder, "doc.tif"), "PackBits", 0, small, Page.picture(2));
		Files.writeString(new File(folder, "doc.ann").toPath(), annotations(
				"Rectangle", "X1=200\nY1=150\nX2=260\nY2=200\nColor=255\nThickness=1\nFillColor=65535",
				"WipeOut", "X1=50\nY1=50\nX2=90\nY2=90\nColor=16777215",
				"Highlight", "X1=200\nY1=220\nX2=260\nY2=260\nColor=65535",
				"Line", "X1=150\nY1=280\nX2=380\nY2=280\nColor=16711680\nThickness=3\nStyle=0",
				"Freehand", "X1=280\nY1=210\nX2=380\nY2=250\nColor=255\nThickness=2\nXPos=280,330,-1,380\nYPos=210,250,-1,210",
				"Ellipse", "X1=150\nY1=150\nX2=190\nY2=190\nColor=16711680\nThickness=1\nFillColor=65280"));

		Page page = new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,doc.ann,1,2)");

		assertTrue(page.out.contains("page: isPrintSuccess(2, true)"), page.out);
		BufferedImage second = page.pages.get(1);
		assertEquals(Color.YELLOW, Page.at(second, 230, 175), "rectangle");
		assertEquals(Color.WHITE, Page.at(second, 70, 70), "wipe-out");
		assertTrue(Page.at(second, 230, 240).getBlue() < 200, "highlight " + Page.at(second, 230, 240));
		assertTrue(has(second, 300, 280, Color.BLUE), "line");
		assertTrue(has(second, 305, 230, Color.RED), "freehand");
		assertEquals(Color.GREEN, Page.at(second, 170, 170), "ellipse after the freehand");
	}

	@Test
	void printsOverAJpeg() throws Exception {
		Documents.write(new File(folder, "doc.jpg"), "jpeg", Page.picture(1));
		// The checked points depend on the shared ANNOTATIONS text printed over a lossy JPEG, so
		// the second check allows a range.
		Files.writeString(new File(folder, "doc.ann").toPath(), PrintJobTest.ANNOTATIONS);

		BufferedImage page = new Page(folder).run("PrintParameter=3", "printDocument(doc.jpg,doc.ann,1,1)").pages.get(0);

		assertEquals(Color.YELLOW, Page.at(page, 230, 175));
		assertTrue(Page.at(page, 70, 70).getRed() > 200 && Page.at(page, 70, 70).getGreen() < 50);
	}

	@Test
	void stampUrlCallsPrintTheBitmapStamp() throws Exception {
		Documents.tiff(new File(folder, "doc.tif"), "-", 0, Page.picture(1));
		Documents.tiff(new File(folder, "stamps.tif"), "PackBits", 0, Page.picture(3), Page.picture(4));
		Files.writeString(new File(folder, "stamp.ann").toPath(),
				annotations("Stamp", "X1=200\nY1=150\nX2=290\nY2=200\nFileName=2"));
		// The stamp file is fetched over HTTP from a local port, which the page.port system
		// property can change from 8765.
		String stamps = "http://localhost:" + Integer.getInteger("page.port", 8765) + "/stamps.tif";

		Page silent = new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,stamp.ann," + stamps + ")", "wait",
				"printDocument(doc.tif,stamp.ann,1,1," + stamps + ")", "printDocument(doc.tif,stamp.ann,null)",
				"printDocument(doc.tif,stamp.ann,1,1,null)");
		Page dialog = new Page(folder).run("PrintParameter=1",
				"printDocument(doc.tif,stamp.ann,1,false,false," + stamps + ")",
				"printDocument(doc.tif,stamp.ann,1,false,false,null)");

		// The six calls yield three pages in all. FileName=2 selects the second page of the stamp
		// TIFF, so pageColor(4) must show at 210,160 on each printed page.
		assertEquals(3, silent.pages.size() + dialog.pages.size());
		for (BufferedImage page : new BufferedImage[] { silent.pages.get(0), silent.pages.get(1), dialog.pages.get(0) }) {
			assertEquals(Page.pageColor(4), Page.at(page, 210, 160));
		}
		assertTrue(silent.out.contains("returned -7057") && silent.out.contains("returned -7059"), silent.out);
		assertTrue(dialog.out.contains("returned -7060"), dialog.out);
	}

	@Test
	void readsAUtf8File() throws Exception {
		File file = new File(folder, "utf8.ann");
		Files.write(file.toPath(), annotations("Freetext", "X1=20\nY1=20\nX2=200\nY2=60\nLinesOfText=1\nLine1=Grüße €")
				.getBytes(StandardCharsets.UTF_8));
		// items is private, so reflection reads it. The text must come back with its umlauts and
		// euro sign intact and ended by (char) 300, the line mark TextAnnotation splits on.
		AnnotationSet set = new AnnotationSet(file.toURI().toURL().openConnection(), null, null, true, null, null);

		set.load(false);

		Field items = AnnotationSet.class.getDeclaredField("items");
		items.setAccessible(true);
		assertEquals("Grüße €" + (char) 300, ((TextAnnotation) ((Vector<?>) items.get(set)).get(0)).text);
	}

	/** Is the colour printed within two pixels of the point? */
	private static boolean has(BufferedImage page, int x, int y, Color color) {
		// A 5 by 5 square centred on the point, so a stroke one or two pixels off still counts.
		return inBox(page, x - 2, y - 2, x + 2, y + 2, color);
	}

	private static boolean inBox(BufferedImage page, int x0, int y0, int x1, int y1, Color color) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				// Equality is exact, so antialiased edge pixels of another shade don't match; the
				// search stops at the first hit.
				if (Page.at(page, x, y).equals(color)) {
					return true;
				}
			}
		}
		return false;
	}
}
