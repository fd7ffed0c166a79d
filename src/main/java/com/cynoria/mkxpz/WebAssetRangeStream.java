/*
 * Exposes a fixed window of a file or stream: construction seeks or skips to the offset, and reads
 * stop after length bytes. With the stream flag set, available() and skip() also count the offset
 * bytes as a leading prefix that skip() consumes first, while any read discards it.
 */
package com.cynoria.mkxpz;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class WebAssetRangeStream extends InputStream {
    private final InputStream input;
    private long left;
    // Leading bytes counted by available() and skip() only; dropped on the first read
    private long prefix;

    WebAssetRangeStream(File opened, long offset, long length, boolean stream) throws IOException {
        // The channel is already positioned, so the delegated constructor skips nothing; the
        // prefix is set afterwards.
        this(positioned(opened, offset), 0, length, false);
        prefix = !stream ? 0 : offset;
    }

    private static InputStream positioned(File opened, long offset) throws IOException {
        FileInputStream input = new FileInputStream(opened);
        try {
            input.getChannel().position(offset);
            return input;
        } catch (IOException | RuntimeException error) {
            input.close();
            throw error;
        }
    }

    WebAssetRangeStream(InputStream opened, long offset, long length, boolean stream) throws IOException {
        input = opened;
        if (offset < 0 || length < 0) {
            input.close();
            throw new IOException("Invalid resource range");
        }
        long remaining = offset;
        while (remaining > 0) {
            try {
                long skipped = input.skip(remaining);
                // skip may return 0 before the end, so reading one byte separates a stall from a
                // range past the end.
                if (skipped <= 0) {
                    if (input.read() < 0) throw new IOException("Truncated resource range");
                    skipped = 1;
                }
                remaining -= skipped;
            } catch (IOException error) {
                input.close();
                throw error;
            }
        }
        left = length;
        prefix = !stream ? 0 : offset;
    }

    @Override
    public int available() {
        long remaining = prefix + left;
        // Example: prefix 10 and left 5 give 15; a total above Integer.MAX_VALUE reports 0.
        return remaining > Integer.MAX_VALUE ? 0 : (int) remaining;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) return 0;
        if (prefix > 0) {
            // One call never crosses from prefix into window data: with prefix 4, skip(10) returns
            // 4.
            long skipped = Math.min(Math.min(n, prefix), Integer.MAX_VALUE);
            prefix -= skipped;
            return skipped;
        }
        long skipped = input.skip(Math.min(n, left));
        left -= skipped;
        return skipped;
    }

    @Override
    public int read() throws IOException {
        prefix = 0;
        if (left <= 0) return -1;
        int value = input.read();
        // An early end of the wrapped stream closes the window, so later reads return -1.
        left = value < 0 ? 0 : left - 1;
        return value;
    }

    @Override
    public int read(byte[] data, int offset, int count) throws IOException {
        if (offset < 0 || count < 0 || count > data.length - offset) throw new IndexOutOfBoundsException();
        if (count == 0) return 0;
        prefix = 0;
        if (left <= 0) return -1;
        // The cast holds because min(count, left) never exceeds count.
        int read = input.read(data, offset, (int) Math.min(count, left));
        if (read < 0) left = 0;
        else left -= read;
        return read;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
