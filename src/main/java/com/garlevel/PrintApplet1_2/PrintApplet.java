/*
 * Print controller embedded in a web page. Page script calls one of the printDocument overloads.
 * Each overload resolves the document and annotation paths against the applet's page, normalizes
 * the page range and paper settings, then starts a job on the shared PagePrinter through
 * beginPrintJob. The printIdle flag refuses a second job until printComplete sets it again and
 * clears the per-job state. decodeToImage reads the first bytes of the fetched data to pick a
 * decoder. getNG_Annotations loads annotation data for the engine's current page number. init must
 * run first, because it builds the dialog and the PagePrinter that the other paths use.
 */
package com.garlevel.PrintApplet1_2;

import com.garlevel.niplj.codec.DecodeParam;
import com.garlevel.niplj.codec.ImageDecoder;
import com.garlevel.niplj.io.GrowingByteStream;
import com.garlevel.niplj.io.RandomInputStreamSource;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import netscape.javascript.JSObject;

import unnamed.AnnotationSet;
import unnamed.Annotated;
import unnamed.BmpDecodeParam;
import unnamed.BmpDecoder;
import unnamed.CodecException;
import unnamed.ImageDecodeParam;
import unnamed.MessageDialog;
import unnamed.MessageSource;
import unnamed.PixelConsumer;
import unnamed.TiffImageDecoder;
import unnamed.TiffReader;

public class PrintApplet extends Applet implements Annotated, MessageSource {

	/**
	 * When true, each page is fetched with its own URL carrying a "PageNo" query key, and
	 * annotation URLs are rewritten per page.
	 */
	private boolean serverMultiPage = false;
	private int printOption = 0;
	/**
	 * False only when PrintParameter is "3". The overloads at 127, 180 and 571 proceed only when
	 * it is false; the one at 146 proceeds only when it is true.
	 */
	private boolean validPrintOption = true;
	private Frame parentFrame;
	private MessageDialog printDialog;
	private PagePrinter printEngine;
	/**
	 * firstPage and pageSpan are combined into lastPage by validateParameters.
	 */
	private int firstPage = 1;
	private int pageSpan = 1;
	private int copies = 1;
	private int paperSize = 10;
	private int orientation = 1;
	private int resolution = 600;
	private int marginSize = 0;
	private String imageUrl;
	private String annotationUrl = null;
	private boolean annotationEnabled = true;
	private boolean localFile;
	private boolean pageRange = true;
	/**
	 * Cleared by beginPrintJob and set again by printComplete; while false, new printDocument
	 * calls return without changing the job.
	 */
	private boolean printIdle = true;
	private int lastPage = 1;
	private int annotationRequests = 0;
	/**
	 * Holds SUCCESS, FAILURE, or 2 while a job is starting or running, and is reported by
	 * getPrintStatus.
	 */
	private int printStatus = SUCCESS;
	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;
	private boolean utf8Encoding = false;
	private String imageStampUrl = null;
	private String noteImageName = "Note.gif";
	private Image noteImage;
	private AnnotationSet annotationData = null;

	public void init() {
		// Missing parameters leave the field defaults in place; an unrecognized PrintParameter
		// string leaves printOption at 0.
		String serverMultiPageParam = getParameter("ServerSupportMultiPage");
		if (serverMultiPageParam != null) {
			serverMultiPage = serverMultiPageParam.equalsIgnoreCase("true");
		}
		String printOptionParam = getParameter("PrintParameter");
		if (printOptionParam != null) {
			if (printOptionParam.equals("0")) {
				printOption = 0;
			} else if (printOptionParam.equals("1")) {
				printOption = 1;
			} else if (printOptionParam.equals("2")) {
				printOption = 2;
			} else if (printOptionParam.equals("3")) {
				printOption = 3;
				validPrintOption = false;
			}
		}
		String imageStampParam = getParameter("URL_ImageStampFile");
		if (imageStampParam != null) {
			imageStampUrl = resolveUrl(imageStampParam);
		}
		String encodingParam;
		if ((encodingParam = getParameter("UTF8Encoding")) != null) {
			utf8Encoding = encodingParam.equalsIgnoreCase("true");
		}

		// The note image is loaded before the dialog and engine exist, and the tracker blocks
		// until the image is fully decoded. This means the AnnotationSet objects built later
		// receive a ready image.
		noteImage = loadNoteImage(noteImageName);
		try {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(noteImage, 1);
			tracker.waitForID(1);
		} catch (Throwable t) {
			System.out
					.println("Exception occured while storing the notes image.");
		}
		createDialog();
	}

	// This method will find out the frame containing this applet and create a
	// "printDialog" object
	// for displaying the message to user about printing the document.
	private void createDialog() {
		Container parent;
		// The loop body is empty because the stepping happens in the for header; it climbs the
		// container chain until it reaches a Frame.
		for (parent = getParent(); !(parent instanceof Frame); parent = ((Component) parent)
				.getParent()) {
		}
		this.parentFrame = (Frame) parent;
		try {
			printDialog = new MessageDialog(parentFrame, "Acme Print Applet",
					true, this);
		} catch (Exception e) {
			// messages are not shown without a dialog
		}
		// The engine is built with the option and encoding read in init, so init must run before
		// any printDocument call.
		printEngine = new PagePrinter(this, parentFrame, printOption,
				utf8Encoding);
	}

	public int printDocument(String docPath, int fPage, int pSpan) {
		int status = 0;
		if (!validPrintOption) {
			if (!printIdle) {
				// A busy engine is left alone; beginPrintJob only reports that a job is in
				// progress and returns 0.
				return beginPrintJob(); // leaves the running job as it is
			}
			annotationEnabled = false;
			imageUrl = resolveUrl(docPath);
			firstPage = fPage;
			pageSpan = pSpan;
			// validateParameters turns firstPage and pageSpan into lastPage before the engine is
			// told how many pages to expect.
			validateParameters();
			printEngine.setPrintParameters(lastPage);
			status = beginPrintJob();
		} else {
			showMessage("Incorrect value of Print Option set");
		}
		return status;
	}

	public int printDocument(String docPath, String annotationPath,
			int lastPage, boolean multiPageStatus, boolean copystatus) {

		int status = 0;
		if (validPrintOption) {
			if (!printIdle) {
				return beginPrintJob(); // leaves the running job as it is
			}
			imageUrl = resolveUrl(docPath);
			if (annotationPath != null) {
				annotationUrl = resolveUrl(annotationPath);
				annotationEnabled = true;
				printEngine.printingWithAnnotation(true);
			}

			validateParameters();
			// The caller's multiPageStatus replaces the pageRange value that validateParameters
			// may have set. A requested lastPage of 1 or less collapses to a single-page job.
			this.pageRange = multiPageStatus;
			if (pageRange) {
				this.lastPage = lastPage;
				if (this.lastPage <= 1) {
					this.lastPage = 1;
					pageRange = false;
				}
			} else {
				this.lastPage = 1;
			}
			printEngine.setPrintParameters(this.lastPage);
			status = beginPrintJob();
		} else {
			showMessage("Incorrect value of Print Option set");
		}
		return status;
	}

	public int printDocument(String docPath, String annotationPath) {
		int status = 0;
		if (!validPrintOption) {
			if (!printIdle) {
				return beginPrintJob(); // leaves the running job as it is
			}
			annotationEnabled = true;
			printEngine.printingWithAnnotation(true);
			imageUrl = resolveUrl(docPath);
			annotationUrl = resolveUrl(annotationPath);
			validateParameters();
			printEngine.setPrintParameters(lastPage);
			status = beginPrintJob();
		} else {
			showMessage("Incorrect value of Print Option set");
		}
		return status;
	}

	/**
	 * Each of the three stamp overloads stores the stamp URL and delegates. They return a distinct
	 * negative code when the stamp is null, so callers can tell which overload rejected the call.
	 */
	public int printDocument(String docPath, String annoPath,
			String stampUrl) {
		if (stampUrl == null) {
			return -7057;
		}
		imageStampUrl = stampUrl;
		return printDocument(docPath, annoPath);
	}

	public int printDocument(String docPath, String annoPath, int fPage,
			int pSpan, String stampUrl) {
		if (stampUrl == null) {
			return -7059;
		}
		imageStampUrl = stampUrl;
		return printDocument(docPath, annoPath, fPage, pSpan);
	}

	public int printDocument(String docPath, String annoPath, int lastPage,
			boolean multiPageStatus, boolean copystatus,
			String stampUrl) {
		if (stampUrl == null) {
			return -7060;
		}
		imageStampUrl = stampUrl;

		return printDocument(docPath, annoPath, lastPage, multiPageStatus,
				copystatus);
	}

	/**
	 * Local files are always started with serverMultiPage off, so no per-page URL protocol is
	 * applied to them. Both branches set m_bStartPrint whatever init returns, and only a SUCCESS
	 * result moves printStatus to 2.
	 */
	private int beginPrintJob() {
		if (printIdle) {
			printIdle = false;
			if (!localFile) {
				int dwReturnCode = printEngine.init(imageUrl, pageRange,
						serverMultiPage, firstPage, lastPage);// init print
				printEngine.m_bStartPrint = true;
				if (dwReturnCode == SUCCESS) {
					printStatus = 2;
					showStatus("Printing...");
				}
				return dwReturnCode;
			} else {

				int dwReturnCode = printEngine.init(imageUrl, pageRange, false,
						firstPage, lastPage);// init print
				printEngine.m_bStartPrint = true;

				if (dwReturnCode == SUCCESS) {
					printStatus = 2;
					showStatus("Printing...");
				}
				return dwReturnCode;
			}
		}
		// This is reached only when a job is already running.
		printStatus = 2;
		showStatus("Previous print job is in progress, Please wait... ");
		return 0;
	}

	public void showMessage(String message) {
		if (printDialog != null) {
			if (message != null) {
				printDialog.show(message, "Acme Print Applet", 1, new Font(
						"Dialog", 0, 12));
			}
		}
	}

	private String resolveUrl(String url) {
		if (url.indexOf("http://") != -1) {
			return url;
		}

		if (url.indexOf("https://") != -1) {
			return url;
		}

		if (url.indexOf("www") != -1) {
			return url;
		}
		if (localFile == true) {
			return url;
		} else {
			return getDocumentBase().toString().substring(0,
					getDocumentBase().toString().lastIndexOf('/') + 1)
					+ url;
		}
	}

	public int getPrintStatus() {
		return printStatus;
	}

	public void start() {
		callJavaScriptAppletStarted();
	}

	private void validateParameters() {
		// Validate URL
		if (imageUrl == null || imageUrl.length() == 0) {
			showMessage("Image URL not found");
			destroy();
			return;
		} else {
			imageUrl = resolveUrl(imageUrl);
			// A second character ':' followed by '\' or '/' marks a drive-letter path such as
			// "C:\...". Such a path switches resolveUrl and beginPrintJob to local-file handling
			// for the rest of the job.
			if ((imageUrl != null)
					&& (imageUrl.length() > 4)
					&& (((imageUrl.charAt(1) == ':') && (imageUrl.charAt(2) == '\\')) || ((imageUrl
							.charAt(1) == ':') && (imageUrl.charAt(2) == '/')))) {
				localFile = true;
			}
		}

		// Validate first page and page span
		if (firstPage <= 0) {
			firstPage = 1;
		}
		if (pageSpan <= 0) {
			pageSpan = 1;
		}
		// Validate copies
		if (copies <= 0) {
			copies = 1;
		}

		// Validate paper size
		if ((paperSize <= 0) || (paperSize > 118)) {
			paperSize = 0;
		}

		switch (paperSize) { // Fitting paper size entered by user in our range
								// of supported paper sizes
		case 0:
			paperSize = 10;
			break;
		case 1:
			paperSize = 20;
			break;
		case 2:
			paperSize = 34;
			break;
		case 3:
			paperSize = 28;
			break;
		case 4:
			paperSize = 27;
			break;
		case 5:
			paperSize = 37;
			break;
		case 6:
			paperSize = 7;
			break;
		case 7:
			paperSize = 5;
			break;
		case 8:
			paperSize = 1;
			break;
		default:
			break;
		}

		// Validate orientation
		if ((orientation != 1) && (orientation != 2)) {
			orientation = 1;
		}

		// Validate resolution
		if ((resolution < 72) || (resolution > 600)) {
			resolution = 600;
		}

		// Set last page to print
		if (firstPage == 1) {
			if (pageSpan == 1) {
				lastPage = 1;
			} else {
				lastPage = pageSpan;
			}
		} else {
			lastPage = firstPage + pageSpan - 1;
		}

		if (lastPage > 1) {
			pageRange = true;
		}

		// Initialize page number
		annotationRequests = firstPage;
	}

	/**
	 * The key is ignored, so callers always get their own default text.
	 */
	public String getMessage(String key, String defaultValue) {
		return defaultValue;
	}

	public void extractZoneModified(int x, int y, int width, int height,
			int pageno, boolean popuponzoom, int nCtrlKey) {
	}

	public void openHyperlink(String hyperlink) {
	}

	public Image decodeToImage(URL url, DecodeParam param) throws IOException,
			CodecException {
		// In multi-page server mode, a URL without "PageNo" (matched case-insensitively) is
		// rejected with null before any data is read.
		if (serverMultiPage == true) {
			String strDocUrl = url.toString();
			String strSearch = "PageNo";
			int pageNoIndex = strDocUrl.toLowerCase().indexOf(
					strSearch.toLowerCase());
			if (pageNoIndex == -1) {
				showMessage("Image URL is not constructed according to Protocol");
				return null;
			}
		}
		// The reader thread fills the source's growing buffer in the background while decoding
		// reads from it.
		RandomInputStreamSource source = new RandomInputStreamSource(url, 2500);
		Thread reader = new Thread(source, "Read Thread");
		reader.start();
		return decodeToImage(source, param);
	}

	public Image decodeToImage(RandomInputStreamSource source,
			DecodeParam param) throws IOException, CodecException {
		GrowingByteStream stream = source.getBuffer();
		ImageDecoder decoder = null;
		stream.setPosition(0);
		byte[] head = new byte[8];
		stream.read(head, 0, head.length);
		String word;
		// The first bytes choose the type. "II" or "MM" selects 1, the TIFF decoder. "BM" selects
		// 2, the BMP decoder. 0xFF 0xD8 selects 3, JPEG. A GIF87a/GIF89a signature, compared
		// without case, selects 5. Anything else selects 0.
		int type = ((head[0] == 73) && (head[1] == 73))
				|| ((head[0] == 77) && (head[1] == 77)) ? 1
				: ((head[0] == 66) && (head[1] == 77)) ? 2 : ((head[0] == -1) && (head[1] == -40)) ? 3
						: ((word = new String(head, 0, 6).toUpperCase())
								.compareTo("GIF89A") == 0)
								|| (word.compareTo("GIF87A") == 0) ? 5 : 0;

		// The decoders read the header again themselves, so the position is rewound after
		// sniffing.
		stream.setPosition(0);
		switch (type) {
		case 0:
			source.cancel();
			throw new CodecException("Invalid File Format");

		case 1:
			TiffReader.readTiffHeaderOffset(stream);
			ImageDecodeParam imageparam = new ImageDecodeParam(
					param.getFormat(), param.getDecodeAs(), param
							.getBlockSize());
			decoder = new TiffImageDecoder(imageparam, stream);
			break;

		case 2:
			BmpDecodeParam bmpparam = new BmpDecodeParam(param.getDecodeAs());
			decoder = new BmpDecoder(bmpparam, stream);
			break;

		case 3:
			int firstByte = stream.read();
			int secondByte = stream.read();
			// The following loop only advances the stream position; its result is not used,
			// because every exit path below hands the image to the platform Toolkit instead of a
			// decoder.
			if (firstByte == 255 && secondByte == 216) {
				boolean breakMainLoop = false;
				int nextByte = 0;
				while (!breakMainLoop) {
					// Reads up to the end of the data or the next 0xD9 byte
					while (nextByte != 255 || nextByte != 217) {
						if ((nextByte = stream.read()) == -1 || nextByte == 217) {
							breakMainLoop = true;
							break;
						}
					}
					if ((nextByte = stream.read()) == -1 || nextByte == 217) {
						break;
					}
					if (nextByte == 224) { // APP0 segment
						stream.read();
						stream.read();
						stream.skip(7L);
						int version = stream.read();
						stream.read();
						stream.read();
						stream.read();
						stream.read();
						switch (version) {
						case 1:
							breakMainLoop = true;
							break;
						case 2:
							breakMainLoop = true;
							break;
						default:
							breakMainLoop = true;
							break;
						}
					}
				}
			}
			// For URL sources, the background read is cancelled and the Toolkit fetches the image
			// itself; otherwise the image is built from the buffered bytes.
			if (source.getUrl() != null) {
				source.cancel();
				return Toolkit.getDefaultToolkit().getImage(source.getUrl());
			}
			if (localFile) {
				return Toolkit.getDefaultToolkit().getImage(
						(java.lang.String) null);
			}

			return Toolkit.getDefaultToolkit()
					.createImage(stream.getData());

		case 5:
			if (source.getUrl() != null) {
				source.cancel();
				return Toolkit.getDefaultToolkit().getImage(source.getUrl());
			}
			if (localFile) {
				return Toolkit.getDefaultToolkit().getImage(
						(java.lang.String) null);
			}
			return Toolkit.getDefaultToolkit()
					.createImage(stream.getData());
		}
		// Only TIFF and BMP reach this point, with a decoder acting as the image producer.
		return Toolkit.getDefaultToolkit().createImage(decoder);
	}

	/**
	 * Marks the applet idle and records the outcome. It then resets the page, paper, URL and
	 * annotation fields so the next printDocument call starts from defaults rather than the
	 * previous job's values.
	 */
	public void printComplete(boolean status) {

		printIdle = true;
		if (status) {
			printStatus = SUCCESS;
			showStatus("Print operation complete.");
		} else {
			printStatus = FAILURE;
			showStatus("Printing aborted.");
		}
		firstPage = 1;
		pageSpan = 1;
		copies = 1;
		paperSize = 10;
		orientation = 1;
		resolution = 600;
		marginSize = 0;
		lastPage = 1;
		pageRange = false;
		localFile = false;
		annotationEnabled = false;
		imageUrl = null;
		annotationUrl = null;
		annotationData = null;
	}

	public void callJavaScriptAppletStarted() {
		try {
			// This calls the page script function isAppletStarted with a single null argument. Any
			// failure, such as no script access, is only logged.
			JSObject win = JSObject.getWindow(this);
			Object args[] = new Object[1];
			win.call("isAppletStarted", args);
		} catch (Exception exception) {
			System.out.println("Exception in callJavaScriptAppletStarted");
		}
	}

	private final Image loadNoteImage(String noteImageName) {
		byte noteImageBytes[] = null;
		try {
			InputStream is = getClass().getResourceAsStream(noteImageName);
			// available() sizes the buffer, so a single read is expected to fill it.
			noteImageBytes = new byte[is.available()];
			is.read(noteImageBytes);
			is.close();
		} catch (Throwable t) {
			// the image is created from whatever was read
		}
		return Toolkit.getDefaultToolkit().createImage(noteImageBytes);
	}

	/**
	 * Same flow as the two-argument annotated overload, but with an explicit first page and span
	 * that validateParameters turns into lastPage.
	 */
	public int printDocument(String docPath, String annotationPath, int fPage,
			int pSpan) {
		int status = 0;
		if (!validPrintOption) {
			if (!printIdle) {
				return beginPrintJob(); // leaves the running job as it is
			}
			annotationEnabled = true;
			printEngine.printingWithAnnotation(true);
			imageUrl = resolveUrl(docPath);
			annotationUrl = resolveUrl(annotationPath);
			firstPage = fPage;
			pageSpan = pSpan;
			validateParameters();
			printEngine.setPrintParameters(lastPage);
			status = beginPrintJob();
		} else {
			showMessage("Incorrect value of Print Option set");
		}
		return status;
	}

	public Image getImage(boolean makeReadOnly, boolean isRead,
			Dimension accessAs) {
		return null;
	}

	public void getXYDPI(int replyDpi[]) {
		// Reports 96 dots per inch on both axes through the caller's two-element array.
		replyDpi[0] = 96;
		replyDpi[1] = 96;
	}

	public PixelConsumer getNG_BufferedImage() {
		return null;
	}

	public Object getNG_Annotations() {
		// Without server multi-page mode, the first loaded set is cached and reused for every
		// page.
		if (annotationData != null && serverMultiPage == false) {
			return annotationData;
		}
		if (annotationUrl == null || (annotationEnabled == false)) {
			// With no annotation URL or annotations disabled, an empty set is built; it still
			// carries the note image and stamp URL.
			annotationData = new AnnotationSet(null, noteImage, utf8Encoding,
					imageStampUrl, null);
		} else {
			int logicalPageNo = printEngine.i_pageNumber;
			String pageNoKey = "PageNo";

			String docURL = annotationUrl;
			String newURL = null;

			// For page N above 1, the digits after "PageNo=" are replaced. The text up to '=' is
			// kept, anything from the next '&' on is appended, and N is inserted after '='. For
			// example, "...PageNo=1&x=y" with page 3 becomes "...PageNo=3&x=y". Without a
			// following '&', everything after '=' is dropped before N is added.
			if (pageRange == true && this.serverMultiPage == true) {
				if (logicalPageNo == 1)
					newURL = docURL;
				else {
					int pageNoIndex = docURL.toLowerCase().indexOf(
							pageNoKey.toLowerCase());
					if (pageNoIndex == -1) {
						newURL = null;
					} else {
						int pageNumStartIndex = docURL.indexOf('=', pageNoIndex);
						StringBuffer newDocURL = new StringBuffer(docURL
								.substring(0, pageNumStartIndex + 1));
						int indexOfAmpersand = docURL.indexOf('&', pageNoIndex);
						if (indexOfAmpersand != -1) {
							newDocURL.append(docURL
									.substring(indexOfAmpersand));
						}

						newDocURL.insert(pageNumStartIndex + 1,
								String.valueOf(logicalPageNo));

						newURL = newDocURL.toString();
					}

				}
			} else {

				newURL = docURL;
			}

			// The rewritten URL is stored back, so the next page's rewrite starts from this one.
			annotationUrl = newURL;

			if (annotationUrl == null) {
				showMessage("Annotation URL not constructed according to Protocol");
				annotationData = new AnnotationSet(null, noteImage,
						utf8Encoding, imageStampUrl, null);
			} else if (SUCCESS != loadAnnotation()) {
				annotationData = new AnnotationSet(null, noteImage,
						utf8Encoding, imageStampUrl, null);
			}
		}
		// The counter is bumped on every call, including cached and empty results.
		annotationRequests++;
		return annotationData;
	}

	private int loadAnnotation() {
		// Clearing first means any failure below leaves annotationData null, and the caller then
		// substitutes an empty set. An empty or null URL returns SUCCESS with no data loaded.
		annotationData = null;

		if ((annotationUrl == null) || (annotationUrl.length() <= 0)) {
			return SUCCESS;
		}

		URLConnection connection;
		try {
			connection = new URL(annotationUrl).openConnection();
		} catch (Exception t) {
			showMessage("Annotation file URL forming exception");
			return FAILURE;
		}

		try {
			annotationData = new AnnotationSet(connection, null, noteImage,
					utf8Encoding, imageStampUrl, null);
			annotationData.load(false);
		} catch (Exception e) {
			showMessage("Annotation URL not found");
			return FAILURE;
		}

		// A load that succeeds but finds no annotations counts as corrupt and fails.
		if (!annotationData.hasAnnotations) {
			showMessage("Annotation File Corrupt");
			annotationData = null;
			return FAILURE;
		}
		return SUCCESS;
	}

	protected void finalize() {
		imageUrl = null;
		annotationUrl = null;
		noteImage = null;
		annotationData = null;
		printEngine = null;
		if (parentFrame != null) {
			parentFrame.dispose();
			parentFrame = null;
		}
		if (printDialog != null) {
			printDialog = null;
		}

	}

	/**
	 * Stops the engine, then requests finalization and garbage collection, which runs finalize to
	 * release the frame and references.
	 */
	public void destroy() {
		try {
			if (printEngine != null) {
				printEngine.stop();
			}
			System.runFinalization();
			System.gc();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
	}

	public void destroyDecoder() {
	}

	public void destroyThreads() {
	}

	public void setStringHeader(String strMyString, int dwPrintPosition,
			Font fontType) {
		if (strMyString == null) {
			showMessage("String Header NULL");
			return;
		}
		// Only positions 1 and 2 are accepted. The header text, font and position are stored
		// directly on the engine's fields.
		if ((dwPrintPosition != 1) && (dwPrintPosition != 2)) {
			showMessage("Invalid Value For Position");
			return;
		}
		printEngine.drawTop = true;
		printEngine.headerText = strMyString;
		printEngine.headerFont = fontType;
		printEngine.topPosition = dwPrintPosition;
	}

	public void setPageNumber(int dwPrintPosition) {
		// Uses the same 1-or-2 position rule as setStringHeader and turns on the engine's
		// bottom-line drawing.
		if ((dwPrintPosition != 1) && (dwPrintPosition != 2)) {
			showMessage("Invalid Value For Position");
			return;
		}
		printEngine.drawBottom = true;
		printEngine.bottomPosition = dwPrintPosition;
	}

}
