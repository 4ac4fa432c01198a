/*
 * Runs as a background thread that prints a range of document pages through the Java printing API,
 * each page fetched from a URL and decoded into an image. A caller configures a job with init,
 * setPrintParameters and printingWithAnnotation, then sets m_bStartPrint. run polls that flag, may
 * show the print dialog, and calls printPages. printPages decodes each page, reports it to page
 * JavaScript and starts one printer job per page, whose print callback passes the shared image,
 * page number and print size to drawPage and drawHeader. Outcomes go to the applet's printComplete
 * and to the JavaScript function isPrintSuccess.
 */
package com.garlevel.PrintApplet1_2;

import com.garlevel.niplj.codec.DecodeParam;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.net.URL;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import netscape.javascript.JSObject;

import unnamed.Annotated;
import unnamed.AnnotationSet;
import unnamed.CodecException;
import unnamed.ImageFormatDetector;
import unnamed.PropertiesConsumer;

public final class PagePrinter extends Thread implements Printable
{
    /**
     * Values for printMode: PRINT_WITHOUT_DIALOG makes run print without the dialog, and
     * PRINT_WITHOUT_ANNOTATIONS stops printPages from fetching annotations.
     */
    public static final int PRINT_ALL_OPTIONS = 0;
    public static final int PRINT_WITH_ANNOTATIONS = 1;
    public static final int PRINT_WITHOUT_ANNOTATIONS = 2;
    public static final int PRINT_WITHOUT_DIALOG = 3;

    private PrintApplet applet = null;
    private Image image;
    private PrinterJob printerJob = null;
    private PageFormat pageFormat = null;
    private String pageUrl;
    private String urlPrefix;

    private String urlSuffix;
    private boolean pageRange;
    private boolean paginated;

    private boolean showDialog = true;
    /**
     * Polled every 100 ms by run and set to true by another thread to request a job; run clears it
     * before printing, so each request yields one job, and volatile lets the polling thread see
     * the write.
     */
    public volatile boolean m_bStartPrint = false;
    private int startPage = 1;
    private int endPage;
    private int printMode;
    /**
     * Last page already reported to JavaScript; init resets it to 0 for each job.
     */
    private int lastPage = 0;

    private boolean annotated;
    private Annotated annotatedApplet;
    private AnnotationSet annotations = null;

    /**
     * Page currently being printed; printPages advances it while print and drawHeader read it.
     */
    public int i_pageNumber = 0;
    /**
     * Counts print callbacks for page index 0 of the current page; printPages resets it per page
     * and print derives repeatPass from it.
     */
    private int callCount = 0;
    private boolean repeatPass = false;

    public int m_iPrintDimensionWidth = 0; //width after scalling image size
    public int m_iPrintDimensionHeight = 0; //height after scalling image size

    protected boolean drawTop = false; //Boolean value which will determine header is needed or not
    protected boolean drawBottom = false; //Boolean value which will determine Footer is needed or not

    protected int bottomPosition = 0; //Integer value which will determine Position of Footer
    protected String headerText = null; //Text of Header which will be printed
    protected Font headerFont = null; //Font for header
    protected int topPosition = 0; //Integer value which will determine Position of Header

    /**
     * The polling thread starts at once, after the cast, so the applet must implement Annotated or
     * construction throws before any thread runs; nothing prints until m_bStartPrint is set.
     */
    public PagePrinter(PrintApplet applet, Frame frame, int printMode, boolean utf8Encoding)
    {
        this.applet = applet;
        this.printMode = printMode;
        if (this.printMode == PRINT_WITHOUT_DIALOG)
        {
            showDialog = false;
        }
        annotatedApplet = (Annotated) applet;
        start();
    }

    /**
     * Last page of the range, needed before the job starts: printPages loops up to it and print
     * compares against it to signal that the whole job succeeded.
     */
    public final void setPrintParameters(int endPage)
    {
        this.endPage = endPage;
    }

    /**
     * Call before setting m_bStartPrint; resets per-job state and always returns 1.
     */
    public final int init(String url, boolean pageRange, boolean paginated, int startPage, int noOfDocPages)
    {
        System.runFinalization();
        System.gc();
        pageUrl = url;
        this.pageRange = pageRange;
        this.paginated = paginated;
        this.startPage = startPage;
        lastPage = 0;

        if (this.paginated)
        {
            // For a URL such as view?doc=a&pageno=3&zoom=1 the prefix runs to seven characters
            // past the case-insensitive match of "pageno" (view?doc=a&pageno=) and the suffix
            // starts at the next ampersand (&zoom=1), so page 5 becomes
            // view?doc=a&pageno=5&zoom=1; the URL must contain "pageno" followed by one separator
            // character.
            int pageNoIndex = this.pageUrl.toLowerCase().lastIndexOf("pageno");
            urlPrefix = pageUrl.substring(0, pageNoIndex + 7);
            pageNoIndex = pageUrl.indexOf("&", pageNoIndex + 7);
            if (pageNoIndex != -1)
                urlSuffix = pageUrl.substring(pageNoIndex);
            else
                urlSuffix = "";
        }

        return 1;
    }

    public final void run()
    {
        while (true)
        {
            try
            {
                // Idle loop: the thread never exits and checks for a new request every 100 ms.
                if (!m_bStartPrint)
                {
                    Thread.sleep(100);
                    continue;
                }
                m_bStartPrint = false;
                // A new PrinterJob is made for each request, with this object as its Printable so
                // that print below is called for every page.
                printerJob = PrinterJob.getPrinterJob();
                pageFormat = printerJob.defaultPage();
                printerJob.setPrintable(this);
                printerJob.setPrintable(this, pageFormat);

                if (showDialog)
                {
                    try
                    {
                        // Display print dialog
                        HashPrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
                        attributeSet.add(new PageRanges(startPage, endPage));
                        // printDialog returns false when the user cancels, which ends the job with
                        // printComplete(false) and no JavaScript report.
                        if (printerJob.printDialog())
                        {
                            printPages();
                        }
                        else
                        {
                            applet.printComplete(false);
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failure during the dialog or any page reports the start page as failed
                        // to both JavaScript and the applet.
                        callJavaScriptPrintComplete(startPage, false);
                        applet.printComplete(false);
                    }
                }
                else
                {
                    try
                    {
                        printPages();
                    }
                    catch (Exception ex)
                    {
                        callJavaScriptPrintComplete(startPage, false);
                        applet.printComplete(false);
                        ex.printStackTrace();
                    }
                }
                // Header and footer flags are cleared after every job, so they must be set again
                // for the next one.
                this.drawTop = false;
                this.drawBottom = false;
            }
            catch (Exception e)
            {
                callJavaScriptPrintComplete(startPage, false);
                applet.printComplete(false);
                System.out.println("Exception is :" + e);
            }
        }
    }

    // Loads each page of the job in turn and prints it
    private void printPages() throws Exception
    {
        // Each page becomes its own printer job: the image is decoded, then printerJob.print()
        // runs and print draws only page index 0; for example, startPage 2 and endPage 4 give
        // three jobs.
        for (i_pageNumber = startPage; i_pageNumber <= endPage; i_pageNumber++)
        {
            // Reset per page so the first print callback for this page computes the print size.
            this.callCount = 0;
            this.repeatPass = false;

            if (paginated)
            {
                // Rebuilds the page URL from the prefix and suffix split in init.
                pageUrl = this.urlPrefix + this.i_pageNumber + this.urlSuffix;
            }
            // a server-paginated page is a document of its own; otherwise the page is the format
            DecodeParam p = new DecodeParam(paginated ? 1 : i_pageNumber, 128);
            URL url = new URL(pageUrl);
            image = applet.decodeToImage(url, p);

            // Annotations are fetched again for each page, but only when annotation printing is on
            // and the mode allows it.
            if (annotated && printMode != PRINT_WITHOUT_ANNOTATIONS)
                annotations = (AnnotationSet) annotatedApplet.getNG_Annotations();
            // Waits until the image is fully produced so drawPage sees real dimensions and pixels;
            // a decode error shows up through isErrorID and becomes a CodecException, which run
            // reports as a failed job.
            MediaTracker mt = new MediaTracker(applet);
            mt.addImage(image, 1);
            try
            {
                mt.waitForID(1);
            }
            catch (Exception e)
            {
                System.out.println("Exception: " + e);
                callJavaScriptPrintComplete(i_pageNumber, false);
                applet.printComplete(false);
            }
            if (mt.isErrorID(1))
            {
                throw new CodecException("Image could not be decoded");
            }
            // Tells JavaScript the page is going to the printer, once per page number.
            if (i_pageNumber != lastPage)
            {
                callJavaScriptPrintComplete(i_pageNumber, true);
                lastPage = i_pageNumber;
            }
            printerJob.print();
        }
    }

    // Method is called repeatedly for every page of document to be printed
    // Returns PAGE_EXISTS if requested page exists, else returns NO_SUCH_PAGE
    public final int print(Graphics g, PageFormat pageFormat, int pgIndex)
    {
        // Each job holds only page index 0, so a request for index 1 means the job is over; after
        // the last page of the range this is where the applet learns the whole print succeeded.
        if (pgIndex > 0)
        {
            if (this.i_pageNumber == this.endPage)
                applet.printComplete(true);
            return Printable.NO_SUCH_PAGE;
        }

        // The printing system may call print several times for the same page index; later calls
        // set repeatPass so drawPage reuses the size computed on the first call.
        this.callCount++;

        if (this.callCount > 1)
            repeatPass = true;
        else
            repeatPass = false;

        try
        {
            Graphics2D g2D = (Graphics2D) g;
            drawPage(annotated, pageFormat, g2D, repeatPass);
        }
        catch (Exception e)
        {
            // A drawing error ends the job by reporting no such page, with the failure sent to the
            // applet and JavaScript.
            System.out.println("Exception in Print is :" + e);
            applet.printComplete(false);
            callJavaScriptPrintComplete(i_pageNumber, false);
            return Printable.NO_SUCH_PAGE;
        }
        return Printable.PAGE_EXISTS;
    }

    public final void callJavaScriptPrintComplete(int pageNumber, boolean success)
    {
        try
        {
            // Calls the page's JavaScript function isPrintSuccess with the page number and outcome
            // as strings; any failure, such as a missing function, is only logged so printing goes
            // on.
            JSObject jso = JSObject.getWindow(applet);
            Object[] o = new Object[]
            { String.valueOf(pageNumber), String.valueOf(success) };
            jso.call("isPrintSuccess", o);
        }
        catch (Exception e)
        {
            System.out.println("Exception in callJavaScriptPrintComplete");
        }
    }

    public final void printingWithAnnotation(boolean isAnnotated)
    {
        annotated = isAnnotated;
    }

    public final void finalize()
    {
        pageRange = false;
        if (image != null)
            image.flush();
        image = null;
        System.runFinalization();
        System.gc();
    }

    public final void drawPage(boolean isAnnotated, PageFormat location, Graphics2D g2D, boolean repeatPass)
    {
        // The print size is computed only on the first pass for a page. An image larger than the
        // imageable area in either direction is stretched to the full area without keeping its
        // aspect ratio: 2550x3300 pixels on a 468x648 area print as 468x648, while a 400x300 image
        // prints at its own size.
        if (!repeatPass && location != null && location.getImageableWidth() != 0 && location.getImageableHeight() != 0)
        {
            if (image.getWidth(null) > location.getImageableWidth() || image.getHeight(null) > location.getImageableHeight())
            {
                m_iPrintDimensionWidth = (int) location.getImageableWidth();
                m_iPrintDimensionHeight = (int) location.getImageableHeight();
            }
            else
            {
                m_iPrintDimensionWidth = image.getWidth(null);
                m_iPrintDimensionHeight = image.getHeight(null);
            }
        }
        // Annotations are drawn only when annotation printing is on and the set has group names;
        // otherwise only the image and optional header and footer are printed.
        if (isAnnotated && annotations != null && annotations.getGroupNames() != null)
        {
            try
            {
                // Moving the origin to the imageable corner lets image, header and annotations all
                // use coordinates relative to the printable area.
                g2D.translate(location.getImageableX(), location.getImageableY());
                g2D.drawImage(image, 0, 0, m_iPrintDimensionWidth, m_iPrintDimensionHeight, null);

                //To draw page header and footer
                if (this.drawBottom == true || this.drawTop == true)
                {
                    g2D = drawHeader(g2D);
                }

                PropertiesConsumer consumer = new PropertiesConsumer(image);
                // Stroke scaling maps the image's vertical resolution onto the printed scale
                // against screen resolution: print height 648, 300 dpi, image height 3300 and a 96
                // dpi screen give 648*300/(3300*96), about 0.61.
                float strokeScaling = consumer.properties != null ? consumer.properties.yResolution : ImageFormatDetector.DPI_Y; // Resolution from the image properties
                strokeScaling = (m_iPrintDimensionHeight * strokeScaling) / (image.getHeight(null) * Toolkit.getDefaultToolkit().getScreenResolution());
                // Annotation geometry is first updated with the print-to-image scale factors
                // (468/2550, about 0.18, across), then drawn with the same factors onto the
                // translated graphics.
                annotations.updateAndDraw(((double) m_iPrintDimensionWidth / (double) image.getWidth(null)),
                        ((double) m_iPrintDimensionHeight / (double) image.getHeight(null)), m_iPrintDimensionWidth, m_iPrintDimensionHeight,
                        strokeScaling, image.getWidth(null), image.getHeight(null));

                annotations.drawItems(g2D, ((double) m_iPrintDimensionWidth / (double) image.getWidth(null)),
                        ((double) m_iPrintDimensionHeight / (double) image.getHeight(null)), m_iPrintDimensionWidth,
                        m_iPrintDimensionHeight, strokeScaling);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                // Rethrown unchecked so print reports the page as missing and the job as failed.
                throw new RuntimeException(t);
            }
        }
        else
        {
            g2D.translate(location.getImageableX(), location.getImageableY());
            g2D.drawImage(image, 0, 0, m_iPrintDimensionWidth, m_iPrintDimensionHeight, null);

            //To draw page header and footer
            if (this.drawBottom == true || this.drawTop == true)
            {
                g2D = drawHeader(g2D);
            }
        }
    }

    //To draw page header and footer
    private Graphics2D drawHeader(Graphics2D g2D)
    {
        // Draws the header text centred and a footer reading "Page :N" at the left edge, both
        // placed within the print size set by drawPage.
        int y = 0, footerY = 0;
        String pageDetails = "";
        int headerX = 0;

        //Creating Page details text
        pageDetails = "Page :" + this.i_pageNumber;

        // Offsets use the header font's size when a header font is set and drawTop is on,
        // otherwise the current font size; the footer uses the same size and whatever font is then
        // current.
        int fontSize = g2D.getFont().getSize();

        if (this.drawTop)
        {
            if (this.headerFont != null)
            {
                g2D.setFont(this.headerFont);
                fontSize = this.headerFont.getSize();
            }
            //Logic to place string on center of page
            headerX = (m_iPrintDimensionWidth - g2D.getFontMetrics().stringWidth(this.headerText) - 5 - 5) / 2;
            // Centring leaves 5 points each side: print width 468 and text width 100 give x =
            // (468-100-10)/2 = 179. topPosition 1 puts the baseline one font size below the top, 2
            // one font size above the bottom, and any other value leaves it at 0.
            switch (this.topPosition)
            {
            case 1:
                y = fontSize; //Draw header on top of page
                break;
            case 2:
                y = this.m_iPrintDimensionHeight - fontSize; //Draw header on bottom of page
                break;
            }
            g2D.drawString(this.headerText, headerX, y);
        }

        if (this.drawBottom == true)
        {
            // Same placement rule as the header, with the footer always starting at x 0.
            switch (this.bottomPosition)
            {
            case 1:
                footerY = fontSize; //Draw footer on top of page
                break;
            case 2:
                footerY = this.m_iPrintDimensionHeight - fontSize; //Draw footer on Bottom of page
                break;
            }
            g2D.drawString(pageDetails, 0, footerY);
        }
        return g2D;
    }
}
