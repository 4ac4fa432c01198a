/*
 * Downloads a URL into a GrowingByteStream on whatever thread calls run, so consumers can read and
 * seek the buffer while the transfer continues. The constructor opens the connection and sizes the
 * buffer from the reported content length. run then copies chunk-sized blocks into the buffer,
 * waking a waiting reader after each block, and finally marks the buffer complete and closes the
 * input. A read error, a transfer shorter than the reported length or an empty transfer is passed
 * to the buffer's signal, so blocked readers fail instead of waiting. cancel stops the copy loop
 * from another thread.
 */
package com.garlevel.niplj.io;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

import netscape.security.PrivilegeManager;

/**
 *  The RandomInputStreamSource class provides the ability to simultaneously
 *  read from a URL while offering random access to the data being read.
 *
 **/
public class  RandomInputStreamSource implements Runnable {

        /**
         * Handed to consumers through getBuffer and filled only by run.
         */
        private GrowingByteStream buffer;

        private InputStream input;

        private int chunkSize;

        /**
         * Non-positive when the server reports no length; the completeness check in run is then
         * skipped.
         */
        private int contentLength;

        private URL url;

        private boolean initialized;

        /**
         * Volatile because cancel is called from another thread than the one running the loop.
         */
        private volatile boolean cancelled;

        public RandomInputStreamSource(URL url, int chunkSize)
                throws java.io.IOException {
                try {
                        // A null java.vendor property throws NullPointerException, which the outer
                        // handler swallows. Failed privilege requests are ignored too, and
                        // construction goes on.
                        if (System.getProperty("java.vendor").indexOf("Microsoft")!=-1) {
                                try {
                                        PolicyEngine.assertPermission(PermissionID.SYSTEM);
                                        PolicyEngine.assertPermission(PermissionID.NETIO);

                                } catch (Throwable t) {
                                }
                        } else if((System.getProperty("java.vendor").indexOf("Netscape")!=-1)
                                        ||(System.getProperty("java.vendor").indexOf("Sun")!=-1)) {
                                try {
                                        PrivilegeManager.enablePrivilege("UniversalExecAccess");
                                        PrivilegeManager.enablePrivilege("UniversalFileAccess");
                                        PrivilegeManager.enablePrivilege("UniversalConnect");
                                        PrivilegeManager.enablePrivilege("UniversalPropertyRead");

                                } catch (Throwable t) {
                                }
                        }
                } catch (Exception ex) {}
                this.initialized = false;
                this.url = url;
                // The connection is made here, so network errors propagate from the constructor.
                URLConnection connection = url.openConnection();
                this.input = connection.getInputStream();
                this.contentLength = connection.getContentLength();
                // A known length pre-sizes the buffer so appends need no reallocation; a length of
                // 40000 gives a 40000-byte array.
                if (this.contentLength > 0) {
                        this.buffer = new GrowingByteStream(contentLength);
                } else {
                        this.buffer = new GrowingByteStream();
                }
                // Non-positive chunk sizes fall back to 2500 bytes.
                if (chunkSize > 0) {
                        this.chunkSize = chunkSize;
                } else {
                        this.chunkSize = 2500;
                }
        }

        protected void finalize() {
                buffer = null;
                input = null;
                url = null;
        }


        /**
         *  Gets the buffer attribute of the RandomInputStreamSource object
         *
         * @return                The buffer value
         */
        public final GrowingByteStream getBuffer() {
                return buffer;
        }


        public void run() {
                int totalByteCount = 0;
                int byteCount;
                Object error;
                // One scratch block is reused for every read; append copies it, so reuse does not
                // disturb buffered data.
                byte[] data = new byte[chunkSize];

                cancelled = false;
                error = null;

                try {
                        // cancelled is checked after each read, so the block read after
                        // cancellation is discarded.
                        while (((byteCount = input.read(data, 0, chunkSize)) != -1) && !cancelled) {
                                buffer.append(data, 0, byteCount);
                                totalByteCount += byteCount;
                                finishBuffer(null);
                        }

                        // A known length that was not fully delivered is an error: 10000 expected
                        // and 6000 received throws InterruptedIOException, which the catch below
                        // handles.
                        if (!cancelled
                            &&((contentLength > 0)&&(totalByteCount < contentLength))) {
                                throw new InterruptedIOException();
                        }
                        // Reached with zero bytes only when the length is unknown or the copy was
                        // cancelled; it marks the buffer failed.
                        if(totalByteCount==0){
                        	finishBuffer("Error Occured In Reading File");

                        }

                } catch (IOException ie) {
                        error = ie;
                        ie.printStackTrace();
                        // Marks the buffer failed so that waiting readers throw instead of
                        // blocking.
                        finishBuffer(error);
                } finally {
                        try {
                                // Runs on every path, so readers waiting for data are released
                                // even after errors; failures to close are ignored.
                                buffer.markComplete();
                                if (input != null) {
                                        input.close();
                                }
                        } catch (Throwable t) {
                        }
                        input = null;
                }
        }

        public final void cancel() {
                cancelled = true;
        }


        /**
         *  Gets the url attribute of the RandomInputStreamSource object
         *
         * @return                The url value
         */
        public final URL getUrl() {
                return url;
        }


        private void finishBuffer(Object error) {
                buffer.signal(error);
        }
}
