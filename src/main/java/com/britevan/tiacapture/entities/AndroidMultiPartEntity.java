/*
 * Wraps the stream given to writeTo in a counter. The multipart body goes out unchanged while the
 * listener receives a running byte total after each write.
 */
package com.britevan.tiacapture.entities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart form data that reports to its listener how many bytes of the body have been written.
 */
public class AndroidMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public AndroidMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * num is the total written since writeTo began, not the size of the latest chunk. It is called
     * on whatever thread writes the entity.
     */
    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * A new counter is made for each writeTo call, so writing the entity again starts from
         * zero.
         */
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counting happens after the delegate write, so a write that throws is never counted.
            // For example, writes of 4096 and then 100 bytes report 4096 and then 4196.
            out.write(b, off, len);
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
