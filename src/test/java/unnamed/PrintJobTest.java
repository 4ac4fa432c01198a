/*
 * Drives the print applet through Page and host.AppletPage over a three-page TIFF with a
 * one-rectangle annotation file. It then checks three things: the captured console text (page
 * callbacks, status lines and call results), the message dialogs the closer thread read and
 * closed, and the printed page images. A test may run several Page objects over the same folder,
 * so they share the documents but each keeps its own output. Pixel checks go through Page.at,
 * which adds the (72, 72) printer offset, and compare against Page.pageColor.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.PrintApplet1_2.PagePrinter;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's print calls, from the applet's start to its end, through the page stand-in. */
class PrintJobTest {

	/** A filled rectangle from (200, 150) to (260, 200), in yellow with a red border */
	static final String ANNOTATIONS = "[Group1]\nName=Group1\n[Group1Rectangle]\nX1=200\nY1=150\nX2=260\nY2=200\n"
			+ "Color=255\nThickness=1\nFillColor=65535\nTimeOrder=2024-01-01 10:00:00\n";

	/**
	 * JUnit gives each test a new empty folder, which AppletPage serves as the web root, so a file
	 * name here is the relative URL the applet asks for.
	 */
	@TempDir
	File folder;

	@BeforeEach
	void documents() throws Exception {
		// The pages come from picture(1) to picture(3), so (70, 70) inside their squares is red,
		// green and blue.
		Documents.tiff(new File(folder, "doc.tif"), "PackBits", 0, Page.picture(1), Page.picture(2), Page.picture(3));
		Files.writeString(new File(folder, "doc.ann").toPath(), ANNOTATIONS);
	}

	@Test
	void startsInThePage() throws Exception {
		Page page = new Page(folder).run("PrintParameter=1", "ServerSupportMultiPage=false",
				"URL_ImageStampFile=stamp.tif", "UTF8Encoding=true", "setPageNumber(3)", "setPageNumber(3)");

		assertTrue(page.out.contains("page: isAppletStarted(null)"), page.out);
		assertEquals(2, page.messages.size());
		// Both counts are sizes, so the sum is zero only when each is zero.
		assertEquals(0, page.printDialogs + page.pages.size(), "the print engine waits for a job");
		assertFalse(page.out.contains("status:"), page.out);
	}

	@Test
	void printsThePagesAskedWithoutDialog() throws Exception {
		// The "wait" makes AppletPage poll getPrintStatus until it stops returning 2, so the last
		// call sees the finished job. (2,2) is expected to give pages 2 and 3, which are green
		// then blue.
		Page page = new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,2,2)", "wait", "getPrintStatus()");

		assertEquals(2, page.pages.size());
		assertEquals(Page.pageColor(2), Page.at(page.pages.get(0), 70, 70));
		assertEquals(Page.pageColor(3), Page.at(page.pages.get(1), 70, 70));
		assertTrue(page.out.contains("page: isPrintSuccess(2, true)\n"), page.out);
		assertTrue(page.out.contains("page: isPrintSuccess(3, true)\n"), page.out);
		assertTrue(page.out.contains("status: Print operation complete."), page.out);
		assertTrue(page.out.contains("call getPrintStatus() returned 1"), page.out);
	}

	@Test
	void printsWithAnnotationsWithoutDialog() throws Exception {
		// The loop's colours trace the order: the two-argument call gives one page of page 1, and
		// (1,3) gives pages 1 to 3, so images 0 and 1 are red and images 2 and 3 are green and
		// blue.
		Page page = new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,doc.ann)", "wait",
				"printDocument(doc.tif,doc.ann,1,3)");

		assertEquals(4, page.pages.size());
		// Splitting yields one more piece than there are matches while text follows the last
		// match, so the minus one counts the callbacks.
		assertEquals(2, page.out.split("page: isPrintSuccess\\(1, true\\)").length - 1, page.out);
		for (int i = 0; i < 4; i++) {
			BufferedImage printed = page.pages.get(i);
			assertEquals(Page.pageColor(i == 0 ? 1 : i), Page.at(printed, 70, 70));
			// (230, 175) lies inside the rectangle's fill, and (200, 175) lies on its left edge.
			assertEquals(Color.YELLOW, Page.at(printed, 230, 175));
			assertEquals(Color.RED, Page.at(printed, 200, 175));
		}
	}

	@Test
	void printDialogOpensOncePerJobAndCancelAborts() throws Exception {
		Page page = new Page(folder).run("PrintParameter=1", "printDocument(doc.tif,doc.ann,3,true,false)");

		assertEquals(1, page.printDialogs);
		assertEquals(3, page.pages.size());
		assertEquals(Page.pageColor(3), Page.at(page.pages.get(2), 70, 70));
		assertEquals(Color.YELLOW, Page.at(page.pages.get(2), 230, 175));

		Page cancelled = new Page(folder);
		// The closer thread now clicks the button labelled Cancel instead of Print.
		cancelled.printDialogButton = "Cancel";
		cancelled.run("PrintParameter=0", "printDocument(doc.tif,doc.ann,3,true,false)");

		assertEquals(0, cancelled.pages.size());
		assertTrue(cancelled.out.contains("status: Printing aborted."), cancelled.out);
	}

	@Test
	void printWithoutAnnotationsOptionLeavesThemOut() throws Exception {
		Page page = new Page(folder).run("PrintParameter=2", "printDocument(doc.tif,doc.ann,2,true,false)");

		assertEquals(2, page.pages.size());
		assertEquals(Page.pageColor(2), Page.at(page.pages.get(1), 70, 70));
		// White at the fill point shows that no annotation was drawn on page 2.
		assertEquals(Color.WHITE, Page.at(page.pages.get(1), 230, 175));
	}

	@Test
	void printsHeaderAndPageNumber() throws Exception {
		Page header = new Page(folder).run("PrintParameter=3", "setStringHeader(Title,1,Dialog-BOLD-14)",
				"printDocument(doc.tif,1,1)");
		Page number = new Page(folder).run("PrintParameter=3", "setPageNumber(2)", "printDocument(doc.tif,2,1)",
				"setPageNumber(3)", "setStringHeader(null,1,null)");

		// The header is looked for in a band at the top centre, and the page number in a band at
		// the bottom left.
		assertTrue(inked(header.pages.get(0), 150, 0, 250, 16));
		assertFalse(inked(header.pages.get(0), 0, 270, 60, 300));
		assertTrue(inked(number.pages.get(0), 0, 270, 60, 300));
		assertFalse(inked(number.pages.get(0), 150, 0, 250, 16));
		assertEquals("[Invalid Value For Position, String Header NULL]", number.messages.toString());
	}

	@Test
	void serverPaginatedDocumentsFetchEachPage() throws Exception {
		for (int n = 1; n <= 2; n++) {
			// Only numbered files exist, so server.tif?PageNo=N is served from server-N.tif. The
			// replace moves page 2's rectangle: "X1=2" becomes "X1=3", so 200 to 260 turns into
			// 300 to 360, while n=1 leaves it unchanged.
			Documents.tiff(new File(folder, "server-" + n + ".tif"), "LZW", 0, Page.picture(n + 1));
			Files.writeString(new File(folder, "server-" + n + ".ann").toPath(),
					ANNOTATIONS.replace("X1=2", "X1=" + (n + 1)).replace("X2=2", "X2=" + (n + 1)));
		}
		Page page = new Page(folder).run("PrintParameter=3", "ServerSupportMultiPage=true",
				"printDocument(server.tif?PageNo=1,server.ann?PageNo=1,1,2)", "wait", "printDocument(server.tif,1,1)");

		assertEquals(2, page.pages.size());
		assertEquals(Page.pageColor(2), Page.at(page.pages.get(0), 70, 70));
		assertEquals(Color.YELLOW, Page.at(page.pages.get(0), 230, 175));
		assertEquals(Color.WHITE, Page.at(page.pages.get(0), 330, 175));
		assertEquals(Page.pageColor(3), Page.at(page.pages.get(1), 70, 70));
		assertEquals(Color.YELLOW, Page.at(page.pages.get(1), 330, 175));
		assertEquals(Color.WHITE, Page.at(page.pages.get(1), 230, 175));
		assertTrue(page.messages.contains("Image URL is not constructed according to Protocol"), page.messages.toString());
		// No plain server.tif exists; the call without PageNo is expected to report failure for
		// page 1.
		assertTrue(page.out.contains("page: isPrintSuccess(1, false)"), page.out);
	}

	@Test
	void aCallOfTheWrongFamilyForThePrintOptionPrintsNothing() throws Exception {
		Page silent = new Page(folder).run("PrintParameter=0", "printDocument(doc.tif,1,1)");
		Page dialog = new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,doc.ann,1,false,false)");

		assertEquals("[Incorrect value of Print Option set]", silent.messages.toString());
		assertEquals("[Incorrect value of Print Option set]", dialog.messages.toString());
		// Every count here is a size or a click count, so a zero sum means no run printed or
		// opened a dialog.
		assertEquals(0, silent.pages.size() + dialog.pages.size() + silent.printDialogs);
	}

	@Test
	void jobFollowsJob() throws Exception {
		// The second call comes while the first job is still printing; only the call after "wait"
		// prints the magenta page, so 3 + 1 pages are expected.
		Documents.tiff(new File(folder, "other.tif"), "-", 0, Page.picture(4));
		Page page = new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,doc.ann,1,3)",
				"printDocument(other.tif,1,1)", "wait", "printDocument(other.tif,1,1)");

		assertTrue(page.out.contains("status: Previous print job is in progress, Please wait..."), page.out);
		assertEquals(4, page.pages.size());
		assertEquals(Page.pageColor(3), Page.at(page.pages.get(2), 70, 70));
		assertEquals(Color.YELLOW, Page.at(page.pages.get(2), 230, 175));
		assertEquals(Page.pageColor(4), Page.at(page.pages.get(3), 70, 70));
		assertEquals(Color.WHITE, Page.at(page.pages.get(3), 230, 175));
	}

	@Test
	void leavingThePageStopsThePrintEngine() throws Exception {
		new Page(folder).run("PrintParameter=3", "printDocument(doc.tif,1,1)");

		// Polls for at most 50 × 100 ms, so the engine's threads get five seconds to end after
		// destroy.
		for (int i = 0; i < 50 && engineRuns(); i++) {
			Thread.sleep(100);
		}
		assertFalse(engineRuns());
	}

	/**
	 * Returns true while any live thread has a frame whose class name is exactly PagePrinter's;
	 * its nested classes have other names and don't count.
	 */
	private static boolean engineRuns() {
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().equals(PagePrinter.class.getName()));
	}

	/** Is there dark ink in this part of the printed image? */
	private static boolean inked(BufferedImage page, int x0, int y0, int x1, int y1) {
		// Scans x0 ≤ x < x1 and y0 ≤ y < y1 in image coordinates. Only a red channel below 100
		// counts as ink, so white, yellow and the red border never count.
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (Page.at(page, x, y).getRed() < 100) {
					return true;
				}
			}
		}
		return false;
	}
}
