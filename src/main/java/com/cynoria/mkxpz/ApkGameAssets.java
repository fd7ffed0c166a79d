/*
 * Reads game files straight out of an APK without extracting them. The APK is read as a ZIP, and
 * the stored entry assets/game.zip is itself parsed as a ZIP in place. directory() checks the end
 * record, any ZIP64 records, and each central header against its local header, then yields Items
 * whose offsets are absolute positions in the APK file. The constructor runs directory() twice:
 * once over the whole file, then over the container's byte range. open() stacks a bounded raw
 * reader, an optional raw-deflate inflater and a length and CRC check, and name lookups ignore
 * case through the folded map.
 */
package com.cynoria.mkxpz;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

/** Random-access reader for a uniquely stored APK asset expected to be a ZIP. */
public final class ApkGameAssets {

    /**
     * Describes one central-directory entry. size is the uncompressed length and packed is the
     * number of stored bytes. offset is the absolute position in the APK of the first data byte,
     * just past the local header. crc is the expected CRC-32, and method is either STORED or
     * DEFLATED.
     */
    public static final class Item {
        public final String name;
        public final long size;
        public final long packed;
        public final long offset;
        public final long crc;
        public final int method;

        Item(String name, long size, long packed, long offset, long crc, int method) {
            this.name = name;
            this.size = size;
            this.packed = packed;
            this.offset = offset;
            this.crc = crc;
            this.method = method;
        }
    }

    private final File apk;
    private final Map<String, Item> entries;
    /**
     * Maps each lower-cased name to its Item and is filled once in the constructor. directory()
     * rejects names that collide when lower-cased, so each key maps to exactly one entry.
     */
    private final Map<String, Item> folded = new HashMap<>();

    public ApkGameAssets(File apk) throws IOException {
        this.apk = apk;
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
            Item container = directory(f, 0, f.length()).get("assets/game.zip");
            // The container must be stored with equal sizes so that its data is one contiguous
            // byte range. directory() can then parse that range as a ZIP, using container.offset
            // as its base.
            if (container == null || container.method != ZipEntry.STORED || container.size != container.packed)
                throw new IOException("APK 游戏资源必须使用可直接读取的 ZIP 容器");
            // Offsets inside the nested ZIP are relative to the container start, and directory()
            // adds base to them, so every Item.offset ends up absolute in the APK.
            entries = Collections.unmodifiableMap(directory(f, container.offset, container.size));
            for (Item item : entries.values())
                folded.put(item.name.toLowerCase(Locale.ROOT), item);
        }
    }

    public File file() { return apk; }

    public Collection<Item> items() { return entries.values(); }

    /**
     * A name ending in "/" is rejected even when such an entry exists, so "Data/" throws
     * FileNotFoundException although "data/" is listed.
     */
    public Item item(String name) throws IOException {
        Item item = folded.get(name.toLowerCase(Locale.ROOT));
        if (item == null || name.endsWith("/")) throw new FileNotFoundException(name);
        return item;
    }

    public InputStream open(String name) throws IOException {
        final Item item = item(name);
        // Each stream gets its own RandomAccessFile, so streams keep separate file pointers. The
        // file is closed when the returned stream closes, or right away below if the seek fails.
        final RandomAccessFile file = new RandomAccessFile(apk, "r");
        InputStream source;
        try {
            file.seek(item.offset);
            source = new InputStream() {
                // left counts the packed bytes still owed, so the raw stream stops exactly at the
                // entry's end. If the file ends before that, an EOFException is thrown instead of
                // a quiet end of stream.
                private long left = item.packed;
                @Override public int read() throws IOException {
                    if (left == 0) return -1;
                    int b = file.read();
                    if (b < 0) throw new EOFException();
                    left--;
                    return b;
                }
                @Override public int read(byte[] out, int start, int size) throws IOException {
                    if (start < 0 || size < 0 || size > out.length - start) throw new IndexOutOfBoundsException();
                    if (size == 0) return 0;
                    if (left == 0) return -1;
                    int n = file.read(out, start, (int) Math.min(size, left));
                    if (n < 0) throw new EOFException();
                    left -= n;
                    return n;
                }
                // Seeks forward without reading and never moves past left.
                @Override public long skip(long requested) throws IOException {
                    if (requested <= 0) return 0;
                    long n = Math.min(requested, left);
                    file.seek(file.getFilePointer() + n); left -= n; return n;
                }
                @Override public void close() throws IOException { file.close(); }
            };
        } catch (IOException e) {
            file.close();
            throw e;
        }
        // Inflater(true) takes raw deflate data with no zlib header, which is the form ZIP entries
        // use.
        final Inflater inflater = item.method == ZipEntry.DEFLATED ? new Inflater(true) : null;
        // The buffer is sized to the entry and clamped to 1..65536 bytes. A 300-byte file gets a
        // 300-byte buffer, and an empty file gets 1 byte, since BufferedInputStream rejects a size
        // of 0.
        InputStream buffered = inflater == null
            ? new BufferedInputStream(source, (int)Math.max(1, Math.min(65536, item.size)))
            : new InflaterInputStream(source, inflater, 65536) {
                @Override public void close() throws IOException {
                    // The inflater is supplied from outside rather than created by
                    // InflaterInputStream, so it is ended here explicitly once the stream has
                    // closed.
                    try { super.close(); } finally { inflater.end(); }
                }
            };
        // Counts the bytes handed out and feeds them to the CRC. mark/reset are off because
        // replayed bytes would be counted twice.
        return new FilterInputStream(buffered) {
            private long done;
            private boolean skipped;
            private CRC32 crc = new CRC32();
            @Override public boolean markSupported() { return false; }
            @Override public void mark(int limit) {}
            @Override public void reset() throws IOException { throw new IOException("APK resource streams do not support mark/reset"); }
            // At end of stream the count must equal size. The CRC is compared only when nothing
            // was skipped, because skipped bytes never reach it.
            private void end() throws IOException { if (done != item.size || !skipped && crc.getValue() != item.crc) throw new IOException("APK 资源 CRC 不符"); }
            @Override public int read() throws IOException {
                // Output beyond item.size fails as soon as it appears, which caps deflated data
                // that inflates past its declared size.
                int b = in.read(); if (b >= 0) { done++; crc.update(b); if (done > item.size) throw new IOException("APK 资源解压长度超限"); } else end(); return b; }
            @Override public int read(byte[] out, int start, int size) throws IOException {
                int n = in.read(out, start, size);
                if (n > 0) { done += n; crc.update(out, start, n); if (done > item.size) throw new IOException("APK 资源解压长度超限"); }
                else if (n < 0 && (done != item.size || !skipped && crc.getValue() != item.crc)) throw new IOException("APK 资源 CRC 不符");
                return n;
            }
            @Override public long skip(long requested) throws IOException {
                // Caps the request at the remaining declared size: with size 100, done 40 and a
                // request of 500, the inner stream is asked for 60.
                long n = in.skip(Math.max(0, Math.min(requested, item.size - done)));
                done += n; skipped |= n > 0; return n;
            }
        };
    }

    /**
     * Little-endian readers; u32 returns a long so that values above 2^31 stay unsigned.
     */
    private static int u16(byte[] b, int i) { return (b[i] & 255) | ((b[i + 1] & 255) << 8); }
    private static long u32(byte[] b, int i) {
        return (b[i] & 255L) | ((b[i + 1] & 255L) << 8) |
            ((b[i + 2] & 255L) << 16) | ((b[i + 3] & 255L) << 24);
    }

    /* APK/ZIP integer fields are little-endian. */

    private static long u64(byte[] b, int i) throws IOException {
        // The top bit must be clear so the value fits a non-negative long; a field whose eighth
        // byte is 0x80 would turn negative and is refused.
        if (i < 0 || i > b.length - 8 || (b[i + 7] & 0x80) != 0)
            throw new IOException("ZIP64 字段无效");
        return u32(b, i) | (u32(b, i + 4) << 32);
    }

    /**
     * Reads size bytes at position inside the window from base to base+available. Each bound is
     * tested by subtraction so no sum can overflow, and a region outside the window throws instead
     * of reading neighbouring bytes.
     */
    private static byte[] read(RandomAccessFile f, long base, long available, long position, int size) throws IOException {
        if (base < 0 || available < 0 || base > f.length() || available > f.length() - base ||
            position < 0 || size < 0 || position > available || size > available - position)
            throw new IOException("APK 资源越界");
        byte[] data = new byte[size];
        f.seek(base + position);
        f.readFully(data);
        return data;
    }

    /**
     * Decodes the name as UTF-8, throwing on malformed bytes. It rejects empty or absolute names,
     * backslash, colon, NUL, and any empty, "." or ".." segment, while one trailing "/" is
     * allowed, so "a/b/" passes but "a//b" and "a/../b" fail.
     */
    private static String name(byte[] raw) throws IOException {
        try {
            String name = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString();
            if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0)
                throw new IOException("APK 资源路径无效");
            String body = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            for (String part : body.split("/", -1))
                if (part.isEmpty() || part.equals(".") || part.equals(".."))
                    throw new IOException("APK 资源路径越界");
            return name;
        } catch (CharacterCodingException e) { throw new IOException("APK 资源名不是 UTF-8", e); }
    }

    private static Map<String, Item> directory(RandomAccessFile f, long base, long available) throws IOException {
        // The end record is 22 bytes plus a comment of at most 65535 bytes, so this tail always
        // contains it; a 10,000-byte window is read whole.
        int tail = (int) Math.min(available, 22 + 65535);
        long tailAt = available - tail;
        byte[] end = read(f, base, available, tailAt, tail);
        int eocd = -1;
        // Scans backwards and accepts a signature only if its comment length makes the record end
        // exactly at the window end. This skips signature bytes that happen to appear inside a
        // comment.
        for (int i = end.length - 22; i >= 0; i--)
            if (u32(end, i) == 0x06054b50L && i + 22 + u16(end, i + 20) == end.length) { eocd = i; break; }
        if (eocd < 0) throw new IOException("APK 游戏资源目录不完整");
        long count = u16(end, eocd + 10);
        long size = u32(end, eocd + 12);
        long offset = u32(end, eocd + 16);
        long absoluteEocd = tailAt + eocd;
        // Both disk numbers must be zero and the per-disk count must equal the total.
        if (u16(end, eocd + 4) != 0 || u16(end, eocd + 6) != 0 || u16(end, eocd + 8) != count)
            throw new IOException("APK 不支持分卷资源");
        long zipEnd = absoluteEocd;
        // A saturated field means the real values are in ZIP64 records.
        if (count == 0xffff || size == 0xffffffffL || offset == 0xffffffffL) {
            /* The ZIP64 locator sits directly before the classic EOCD record. */
            byte[] locator = read(f, base, available, absoluteEocd - 20, 20);
            if (u32(locator, 0) != 0x07064b50L || u32(locator, 4) != 0 || u32(locator, 16) != 1)
                throw new IOException("ZIP64 定位不符");
            long record = u64(locator, 8);
            // The 56-byte ZIP64 record must fit before the 20-byte locator.
            if (record > absoluteEocd - 20 - 56) throw new IOException("ZIP64 目录越界");
            byte[] z64 = read(f, base, available, record, 56);
            if (u32(z64, 0) != 0x06064b50L || u64(z64, 4) < 44 ||
                u32(z64, 16) != 0 || u32(z64, 20) != 0 ||
                u64(z64, 24) != u64(z64, 32))
                throw new IOException("ZIP64 目录不符");
            count = u64(z64, 32);
            size = u64(z64, 40);
            offset = u64(z64, 48);
            zipEnd = record;
        }
        // The count cap bounds the loop. zipEnd is where the directory must stop, either the
        // classic end record or the ZIP64 record.
        if (count > 1_000_000 || offset > zipEnd || size > zipEnd - offset)
            throw new IOException("APK 资源目录超限");
        // dataEnd works out to offset, so every local header and its data must lie before the
        // central directory.
        long entry = offset, central = offset + size, dataEnd = central - size;
        Map<String, Item> out = new LinkedHashMap<>();
        Set<String> fold = new HashSet<>();
        for (long i = 0; i < count; i++) {
            byte[] header = read(f, base, available, entry, 46);
            if (u32(header, 0) != 0x02014b50L) throw new IOException("APK 资源文件头不符");
            int flags = u16(header, 8), method = u16(header, 10);
            int nameLen = u16(header, 28), extraLen = u16(header, 30), remarkLen = u16(header, 32);
            if ((flags & 1) != 0 || method != ZipEntry.STORED && method != ZipEntry.DEFLATED ||
                u16(header, 34) != 0)
                throw new IOException("APK 资源压缩格式不支持");
            // The high 16 bits of the external attributes hold a Unix mode, and file type 0xa000
            // marks a symbolic link.
            if (((int)(u32(header, 38) >>> 16) & 0xf000) == 0xa000)
                throw new IOException("APK 资源不能是符号链接");
            String itemName = name(read(f, base, available, entry + 46, nameLen));
            byte[] extra = read(f, base, available, entry + 46 + nameLen, extraLen);
            long unpacked = u32(header, 24), packed = u32(header, 20), local = u32(header, 42);
            boolean zip64 = false;
            // Walks the id, size and payload blocks of the extra field. The ZIP64 block lists only
            // the saturated values, in the order unpacked, packed, local, so p advances only for
            // those present; u64 throws if the block is too short.
            for (int q = 0; q < extra.length; ) {
                if (q > extra.length - 4) throw new IOException("ZIP 扩展字段截断");
                int id = u16(extra, q), blockSize = u16(extra, q + 2); q += 4;
                if (blockSize > extra.length - q) throw new IOException("ZIP 扩展字段越界");
                if (id == 0x0001) {
                    if (zip64) throw new IOException("重复 ZIP64 字段");
                    byte[] z = Arrays.copyOfRange(extra, q, q + blockSize); int p = 0;
                    if (unpacked == 0xffffffffL) { unpacked = u64(z, p); p += 8; }
                    if (packed == 0xffffffffL) { packed = u64(z, p); p += 8; }
                    if (local == 0xffffffffL) local = u64(z, p);
                    zip64 = true;
                }
                q += blockSize;
            }
            if ((unpacked == 0xffffffffL || packed == 0xffffffffL ||
                local == 0xffffffffL) && !zip64)
                throw new IOException("缺少 ZIP64 字段");
            entry += 46L + nameLen + extraLen + remarkLen;
            // The cursor must stay inside the declared central directory.
            if (entry > central) throw new IOException("APK 资源目录截断");
            byte[] lh = read(f, base, available, local, 30);
            // The local header's signature, method and encryption bit must agree with the central
            // header, and its name must match too. Its size fields are never read.
            if (u32(lh, 0) != 0x04034b50L || u16(lh, 8) != method || (u16(lh, 6) & 1) != 0)
                throw new IOException("APK 资源本地头不符");
            int lNameLen = u16(lh, 26);
            if (!itemName.equals(name(read(f, base, available, local + 30, lNameLen))))
                throw new IOException("APK 资源文件名不符");
            // Data starts after the local name and the local extra field, whose length can differ
            // from the central one.
            long data = local + 30L + lNameLen + u16(lh, 28);
            // Data must end by dataEnd, and a stored entry must have equal sizes.
            if (local >= dataEnd || data > dataEnd || packed > dataEnd - data ||
                method == ZipEntry.STORED && unpacked != packed)
                throw new IOException("APK 资源内容越界");
            // Rejecting names that differ only by case keeps item() lookups unambiguous.
            if (!fold.add(itemName.toLowerCase(Locale.ROOT)))
                throw new IOException("APK 资源重名");
            out.put(itemName, new Item(itemName, unpacked, packed, base + data, u32(header, 16), method));
        }
        // The cursor must land exactly on the directory's end, so the declared size matches the
        // headers walked.
        if (entry != central) throw new IOException("APK 资源目录长度不符");
        return out;
    }
}
