/*
 * Checks the image decoder against pictures written with the JDK's image writers. Each case draws
 * shapes into one pixel layout, stores them as TIFF, BMP, GIF or JPEG, decodes the file through
 * PrintApplet.decodeToImage and compares every pixel. Other cases alter a written TIFF or BMP
 * header, pick pages of a multi-page TIFF, or expect a print job to abort on a document that can't
 * be decoded.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.niplj.codec.DecodeParam;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DocumentFormatTest {

	@TempDir
	File folder;

	/**
	 * The columns are kind, format, compression and option, where option is T4Options for CCITT
	 * T.4 and the predictor otherwise. The timeout runs on its own thread, so a decode that never
	 * returns fails the case instead of stalling the run.
	 */
	@ParameterizedTest(name = "{0} {1} {2} {3}")
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	@CsvSource({
		"bilevel, tif, -, 0", "bilevel, tif, CCITT RLE, 0", "bilevel, tif, CCITT T.4, 0", "bilevel, tif, CCITT T.4, 1",
		"bilevel, tif, CCITT T.6, 0", "bilevel, tif, LZW, 0", "bilevel, tif, PackBits, 0",
		"stairs, tif, CCITT T.4, 1",
		"whiteIsZero, tif, -, 0", "whiteIsZero, tif, PackBits, 0", "palette1, tif, -, 0",
		"gray4, tif, -, 0", "whiteIsZero4, tif, -, 0", "gray8, tif, -, 0", "gray8, tif, LZW, 2", "whiteIsZero8, tif, -, 0",
		"palette4, tif, PackBits, 0", "palette8, tif, LZW, 0",
		"rgb, tif, -, 0", "rgb, tif, LZW, 0", "rgb, tif, LZW, 2", "rgb, tif, PackBits, 0", "rgba, tif, -, 0", "rgba, tif, LZW, 0",
		"bilevel, bmp, -, 0", "palette4, bmp, -, 0", "palette8, bmp, -, 0", "rgb, bmp, -, 0",
		"palette8, gif, -, 0", "rgb, jpeg, -, 0" })
	void decodesThePictureItHolds(String kind, String format, String compression, int option) throws Exception {
		BufferedImage written = picture(kind);
		// Spaces become underscores and every column goes into the name, so each case writes its
		// own file.
		File file = new File(folder, kind + compression.replace(' ', '_') + option + "." + format);
		if (format.equals("tif")) {
			Documents.tiff(file, compression, option, written);
		} else {
			Documents.write(file, format, written);
		}
		// JPEG is lossy, so the reference is ImageIO's own reading of the same file, and each
		// channel may differ by up to 24.
		BufferedImage expected = format.equals("jpeg") ? ImageIO.read(file) : written;

		assertDecodesTo(expected, decode(file, 1), format.equals("jpeg") ? 24 : 0);
	}

	@ParameterizedTest(name = "{0} {1}: tag {2} made {3} of type {4}")
	@CsvSource({ "gray8, -, 259, 65000, 3, 1", "bilevel, CCITT T.6, 262, 65001, 3, 0", "gray8, -, 277, 34665, 13, 0" })
	void decodesATiffWithAnOptionalTagLeftOutOrOfAnotherType(String kind, String compression, int tag, int newTag, int type,
			int value) throws Exception {
		// patchEntry renumbers the tag, which the test's name reads as leaving it out, or changes
		// its type; for type 3 the value sits in the first two bytes. Decoding twice checks that a
		// second decode of the same file gives the same picture.
		File file = Documents.patchEntry(Documents.tiff(new File(folder, kind + ".tif"), compression, 0, picture(kind)), tag,
				newTag, type, value);

		assertDecodesTo(picture(kind), decode(file, 1), 0);
		assertDecodesTo(picture(kind), decode(file, 1), 0);
	}

	@Test
	void decodesA4BitLzwTiffWithPredictor() throws Exception {
		BufferedImage picture = picture("gray4"), differences = picture("gray4");
		for (int y = 0; y < picture.getHeight(); y++) {
			// Each sample after the first in a row becomes its difference from its left neighbour,
			// mod 16. Samples 3, 5, 1 become 3, 2, 12, since (1 - 5) & 15 is 12, and the decoder
			// must add them back to match picture.
			for (int x = 1; x < picture.getWidth(); x++) {
				int left = picture.getRaster().getSample(x - 1, y, 0);
				differences.getRaster().setSample(x, y, 0, (picture.getRaster().getSample(x, y, 0) - left) & 15);
			}
		}
		File file = Documents.tiff(new File(folder, "predicted.tif"), "LZW", 2, differences);

		// The predictor entry is rewritten as a SHORT with value 2 before decoding.
		assertDecodesTo(picture, decode(Documents.patchEntry(file, 317, 317, 3, 2), 1), 0);
	}

	@Test
	void decodesABmpWithALargerInfoHeader() throws Exception {
		byte[] bmp = Files.readAllBytes(Documents.write(new File(folder, "v3.bmp"), "bmp", picture("palette8")).toPath());
		ByteBuffer v4 = ByteBuffer.allocate(bmp.length + 68).order(ByteOrder.LITTLE_ENDIAN);
		// The written BMP's 54-byte header is 14 file bytes and a 40-byte info header. Inserting
		// 68 zero bytes after it makes a 108-byte info header, so the file size at offset 2 and
		// the pixel-data offset at 10 each grow by 68, and the size at 14 becomes 108.
		v4.put(bmp, 0, 54).position(54 + 68).put(bmp, 54, bmp.length - 54);
		v4.putInt(2, bmp.length + 68).putInt(10, v4.getInt(10) + 68).putInt(14, 108);
		File file = new File(folder, "v4.bmp");
		Files.write(file.toPath(), v4.array());

		assertDecodesTo(picture("palette8"), decode(file, 1), 0);
	}

	private static void assertDecodesTo(BufferedImage expected, int[] decoded, int tolerance) {
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				// Color(int) drops alpha, so only red, green and blue are compared. decoded is
				// read row by row at the expected width.
				Color want = new Color(expected.getRGB(x, y)), got = new Color(decoded[y * expected.getWidth() + x]);
				assertTrue(Math.abs(want.getRed() - got.getRed()) <= tolerance
						&& Math.abs(want.getGreen() - got.getGreen()) <= tolerance
						&& Math.abs(want.getBlue() - got.getBlue()) <= tolerance,
						"pixel " + x + "," + y + ": " + want + " written, " + got + " decoded");
			}
		}
	}

	@Test
	void decodesTheAskedPageOfAMultiPageTiff() throws Exception {
		File file = Documents.tiff(new File(folder, "pages.tif"), "LZW", 0, Page.picture(1), Page.picture(2), Page.picture(3));

		// The index 50 * 400 + 50 is pixel 50,50 of a page 400 pixels wide. Page 3 is decoded
		// before page 2, so the decoder can't rely on pages being asked for in order.
		assertEquals(Page.pageColor(3).getRGB(), decode(file, 3)[50 * 400 + 50]);
		assertEquals(Page.pageColor(2).getRGB(), decode(file, 2)[50 * 400 + 50]);
	}

	@Test
	void aDocumentThatCannotBeDecodedAbortsTheJob() throws Exception {
		Documents.write(new File(folder, "doc.png"), "png", Page.picture(1));
		Documents.tiff(new File(folder, "zlib.tif"), "ZLib", 0, picture("bilevel"));
		byte[] whole = Files.readAllBytes(Documents.tiff(new File(folder, "whole.tif"), "-", 0, Page.picture(1)).toPath());
		// The cut copy keeps only the first half of the bytes of a complete TIFF.
		Files.write(new File(folder, "cut.tif").toPath(), Arrays.copyOf(whole, whole.length / 2));

		for (String document : new String[] { "doc.png", "zlib.tif", "cut.tif" }) {
			Page page = new Page(folder).run("PrintParameter=3", "printDocument(" + document + ",1,1)");

			assertTrue(page.out.contains("page: isPrintSuccess(1, false)"), document + page.out);
			assertTrue(page.out.contains("status: Printing aborted."), document + page.out);
			assertEquals(0, page.pages.size(), document);
		}
	}

	private static int[] decode(File file, int page) throws Exception {
		Image image = new PrintApplet().decodeToImage(file.toURI().toURL(), new DecodeParam(page, 128));
		// The -1 sizes grab the whole image, true asks for default RGB ints, and the grab waits up
		// to 10 seconds.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		assertTrue(grabber.grabPixels(10000));
		return (int[]) grabber.getPixels();
	}

	/** A picture of shapes in several colours, odd in size, in the kind of image named */
	private static BufferedImage picture(String kind) {
		// Odd sizes keep rows from ending on a byte boundary: 203 pixels take 26 bytes with 5
		// spare bits at 1 bit, and 101.5 bytes at 4 bits.
		int w = 203, h = 61;
		byte[] ramp = new byte[256], reverse = new byte[256];
		for (int i = 0; i < 256; i++) {
			ramp[i] = (byte) i;
			reverse[i] = (byte) (255 - i);
		}
		// Sixteen palette entries for palette4. Colours drawn into an indexed image snap to the
		// nearest entries, and because the expected picture is this written image, that snapping
		// doesn't count against the decoder.
		byte[] reds = { (byte) 255, 0, (byte) 255, 0, 0, (byte) 128, (byte) 255, (byte) 200, 0, 90, 30, 0, (byte) 240, 10, 60, 100 };
		byte[] greens = { (byte) 255, 0, 0, (byte) 255, 0, (byte) 128, (byte) 255, 0, (byte) 200, 90, 60, 80, (byte) 140, 10, 60, 0 };
		byte[] blues = { (byte) 255, 0, 0, 0, (byte) 255, (byte) 128, 0, (byte) 200, (byte) 200, 90, 90, (byte) 160, 20, 10, 60, (byte) 250 };
		BufferedImage image;
		switch (kind) {
		case "bilevel":
		case "stairs":
			image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
			break;
		case "whiteIsZero":
			byte[] whiteBlack = { (byte) 255, 0 };
			// Index 0 is white and 1 black, the reverse of a default binary image.
			image = indexed(w, h, 1, whiteBlack, whiteBlack, whiteBlack, 2);
			break;
		case "palette1":
			image = indexed(w, h, 1, new byte[] { (byte) 255, 0 }, new byte[] { (byte) 200, 0 }, new byte[] { 0, (byte) 255 }, 2);
			break;
		case "gray4":
			image = indexed(w, h, 4, gray16(false), gray16(false), gray16(false), 16);
			break;
		case "whiteIsZero4":
			image = indexed(w, h, 4, gray16(true), gray16(true), gray16(true), 16);
			break;
		case "gray8":
			image = indexed(w, h, 8, ramp, ramp, ramp, 256);
			break;
		case "whiteIsZero8":
			image = indexed(w, h, 8, reverse, reverse, reverse, 256);
			break;
		case "palette4":
			image = indexed(w, h, 4, reds, greens, blues, 16);
			break;
		case "palette8":
			image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
			break;
		case "rgba":
			image = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
			break;
		default:
			image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		}
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.RED);
		g.fillRect(5, 5, 60, 30);
		g.setColor(Color.BLUE);
		g.fillOval(80, 10, 50, 45);
		g.setColor(new Color(40, 160, 90));
		g.fillRect(140, 3, 57, 20);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		g.drawLine(0, h - 4, w - 1, 8);
		g.setColor(Color.GRAY);
		g.fillRect(150, 35, 40, 22);
		if (kind.equals("stairs")) {
			// the second row's first black run starts three pixels right of the first row's, which starts the row
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, 2);
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, 50, 1);
			g.fillRect(3, 1, 50, 1);
		}
		g.dispose();
		return image;
	}

	private static byte[] gray16(boolean whiteIsZero) {
		byte[] levels = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Steps of 17 span 0 to 255 in 16 levels, since 15 * 17 is 255; whiteIsZero runs them
			// from white down.
			levels[i] = (byte) (whiteIsZero ? 255 - i * 17 : i * 17);
		}
		return levels;
	}

	private static BufferedImage indexed(int w, int h, int bits, byte[] r, byte[] g, byte[] b, int colors) {
		IndexColorModel model = new IndexColorModel(bits, colors, r, g, b);
		// Eight bits take TYPE_BYTE_INDEXED, while 1 and 4 bits take TYPE_BYTE_BINARY, which packs
		// several pixels into each byte.
		return new BufferedImage(w, h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, model);
	}
}
