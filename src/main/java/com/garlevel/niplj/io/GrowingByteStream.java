/*
 * Holds bytes in one growable array that a producer thread fills with append while other threads
 * read them through InputStream reads and the typed readInt and readShort calls. A read that
 * reaches past the bytes appended so far blocks in ensureAvailable on this object's monitor until
 * the producer calls signal or markComplete. Once the stream is complete, a read that still cannot
 * be satisfied throws IOException, and signal with a non-null error also marks the stream failed.
 * The read cursor is free to move: setPosition, skip, mark and reset change it without bounds
 * checks, so callers can seek over data that is still arriving. Checked exceptions escape
 * undeclared through sneakyThrow.
 */
package com.garlevel.niplj.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

/**
 *  The GrowingByteStream is a buffer which grows as data is appended.
 *  The data can be read using the InputStream interface while it is still
 *  being filled.
 *
 **/
public final class GrowingByteStream extends InputStream {
        /**
         * Number of valid bytes in data. It is written only by append under the lock, and it is
         * volatile so that unlocked readers such as available see the latest value.
         */
        private volatile int count;

        /**
         * Set by markComplete or by an error signal. After it is set, reads past count throw
         * instead of waiting.
         */
        private boolean complete = false;

        /**
         * Byte order used by readInt and readShort; false means big-endian, which is the default.
         */
        private boolean littleEndian;

        /**
         * Backing array. Only its first count bytes are filled, and its length is what getCapacity
         * reports.
         */
        private byte[] data;

        /**
         * Read cursor shared by every read method. It may sit beyond count, and reads from there
         * wait for more data.
         */
        private int position;

        private int markPosition;

        /**
         * Set by signal with a non-null error. From then on, checkNotFailed throws on every read.
         */
        private boolean failed = false;

        private RandomAccessFile file = null;

        /**
         *  Constructor for the GrowingByteStream object
         *
         */
        public GrowingByteStream() {
                this(2500);
        }

        /**
         *  Constructor for the GrowingByteStream object
         *
         */
        public GrowingByteStream(int initSize) {
                // Zero is allowed; it gives an empty array that the first append replaces.
                if (initSize >= 0) {
                        this.data = new byte[initSize];
                        this.littleEndian = false;
                } else {
                        throw new IllegalArgumentException(
                                "Negative initial size: "
                                 + initSize);
                }
        }

        protected final void finalize() {
                data = null;
                file = null;
        }

        /**
         * Appends under the monitor but wakes no reader, so the producer must call signal or
         * markComplete afterwards for blocked reads to recheck count.
         */
        public final synchronized void append(byte buf[], int off, int len) {
                // data is always taken from the start of buf; off is not applied
                if ((len < 0) || (len > buf.length)) {
                        throw new IndexOutOfBoundsException();
                } else if (len == 0) {
                        return;
                }
                int newcount = count + len;
                if (newcount > data.length) {
                        // The new array is exactly newcount long: capacity 2500, count 2400 and
                        // len 300 allocate 2700 bytes and copy the first 2400 across.
                        byte newData[] = new byte[Math.max(data.length,
                                newcount)];
                        System.arraycopy(data, 0, newData, 0, count);
                        data = newData;
                }
                System.arraycopy(buf, 0, data, count, len);
                // count is raised only after the copy, so a reader that sees the new count also
                // sees the bytes behind it.
                count = newcount;
        }

        /**
         *  Skips over <code>n</code> bytes of data from this input stream and
         *  returns <code>n</code>.
         *
         * @param  n                The bytes to be skipped.
         * @return                  The number of bytes skipped
         * @exception  IOException  if the stream is complete and fewer bytes remain
         */
        public final long skip(long n) throws IOException {
                // Before completion the cursor moves freely, even past count, and the next read
                // waits for those bytes. After completion, skipping past count throws and leaves
                // the position unchanged.
                if (complete) {
                        if ((position + n) > count) {
                                throw new IOException();
                        } else {
                                position += n;
                        }
                } else {
                        position += n;
                }
                // Returns n in every case that does not throw; a negative n moves the cursor
                // backwards.
                return n;
        }

        public final void reset() {
                position = markPosition;
        }

        public final int read(byte[] b) {
                return this.read(b, 0, b.length);
        }

        public final int read(byte[] b, int off, int len) {
                // Waits until len bytes exist, so a call that does not throw always returns len.
                // It never returns a short count or -1.
                ensureAvailable(len);
                // A stream marked failed refuses the read even when enough bytes are already
                // buffered.
                checkNotFailed();
                System.arraycopy(data, position, b, off, len);
                position += len;
                return len;
        }

        public final int read() {
                ensureAvailable(1);
                checkNotFailed();
                // Masks the byte to 0..255. The end of data is reported by an exception, not by
                // -1.
                return data[position++] & 0xff;
        }

        public final boolean markSupported() {
                return true;
        }

        /**
         * readLimit is ignored; the whole array stays in memory, so any mark remains valid.
         */
        public final void mark(int readLimit) {
                this.markPosition = this.position;
        }

        public final synchronized void markComplete() {
                complete = true;
                // Wakes every blocked reader so that each one rechecks count and either reads or
                // throws.
                notifyAll();
        }

        public final void close() {
                // Later calls that reach data fail with NullPointerException.
                data = null;
        }

        public final int available() {
                // Negative when skip or setPosition has moved the cursor past count.
                return count - position;
        }

        public final void setLittleEndian() {
                littleEndian = true;
        }

        public final boolean isLittleEndian() {
                return littleEndian;
        }

        public final int getCapacity() {
                return data.length;
        }

        public final void setPosition(int pos){
          position = pos;
        }

        public final int getPosition(){
         return position;
        }


        private int readIntBigEndian() {
                ensureAvailable(4);
                // Big-endian: the first byte is most significant, so bytes 0,0,0,8 give 8.
                int retValue = (((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16) |
                        ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff));
                position += 4;
                return retValue;
        }

        private int readIntLittleEndian() {
                ensureAvailable(4);
                // Little-endian: the last byte is most significant, so bytes 8,0,0,0 give 8.
                int retValue = (((data[position + 3] & 0xff) << 24) | ((data[position + 2] & 0xff) << 16) |
                        ((data[position + 1] & 0xff) << 8) | ((data[(position)] & 0xff)));
                position += 4;
                return retValue;
        }

        public final int readInt() {
                if (littleEndian) {
                        return readIntLittleEndian();
                } else {
                        return readIntBigEndian();
                }
        }


        public final short  readShort(){
                short shortValue;
                if (littleEndian) {
                        ensureAvailable(2);
                        // Bytes 42,0 give 42. The cast keeps the sign, so 255,255 gives -1.
                        shortValue  =  (short) (((data[position] & 0xff)|((data[position+1] & 0xff) << 8 )));
                        position +=2;
                } else {
                        ensureAvailable(2);
                        // Big-endian: bytes 0,42 give 42.
                        shortValue = (short) (((data[position+1] & 0xff)|((data[position] & 0xff) << 8 )));
                        position +=2;
                }
                return shortValue;
        }


        // blocks until enough bytes have been appended; fails once the stream is complete
        private synchronized void ensureAvailable(int noOfBytes) {
		// Loops because a wake-up may follow a chunk too small for the request; with position 0,
		// 10 bytes wanted and 6 appended, it keeps waiting.
		while ((position + noOfBytes) > count) {
                if(complete){
					if ((position + noOfBytes) > count) {
							throw GrowingByteStream.<RuntimeException>sneakyThrow(new IOException("Read Failed"));
					} // checks the size
				} // checks for complete of file
                checkNotFailed();
                try {
                        synchronized (this) {
                                // Releases the monitor so append and signal can run. It is woken
                                // by signal's notify or markComplete's notifyAll.
                                wait();
                        }
                } catch (InterruptedException e) {
                        // Restores the interrupt flag before reporting the interruption as
                        // InterruptedIOException.
                        Thread.currentThread().interrupt();
                        throw GrowingByteStream.<RuntimeException>sneakyThrow(new InterruptedIOException("Read Interrupted"));
                }
        } // end of while

	} //end of ensureAvailable

        private void checkNotFailed() {
                if (failed) {
                        throw GrowingByteStream.<RuntimeException>sneakyThrow(new IOException("Read Failed"));
                } // end of if
        }

        /**
         * Producer hook: a null error only wakes a reader after new data, while a non-null error
         * marks the stream failed and complete.
         */
        final void signal(Object error) {
                if (error != null) {
                        failed = true;
                        complete = true;
                }
                synchronized (this) {
                        // notify wakes one waiter only; markComplete's notifyAll reaches all of
                        // them.
                        notify();
                } // end of synchronized
        }

        public final byte[] getData() {
                waitForComplete();
                // Returns the live backing array, whose length is the capacity and may be greater
                // than count.
                return data;
        }

        public final void waitForComplete(){
                try {
                        while (!complete) {
                                try {
                                        synchronized (this) {
                                                // The one-second timeout lets the loop notice
                                                // completion even when no notification arrives.
                                                wait(1000);
                                        }
                                } catch (InterruptedException e) {
                                        e.printStackTrace();
                                }
                        }
                } catch (Throwable t) {
                        // Any other throwable ends the wait silently, so getData can return before
                        // completion.
                        return;
                }
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
        }
}
