/*
 * Installs a game content archive into a target directory, checking every file against a manifest
 * of path, size and lowercase SHA-256 hex. install returns early when the stored version marker
 * already matches. Otherwise it hashes existing files to find those already correct, checks free
 * space, then streams the zip, writing each needed entry to a temporary file, verifying it and
 * renaming it into place. Afterwards it deletes files that the previous owned-files list had and
 * the new manifest drops, rewrites that list, and writes the version marker last. Neither install
 * nor discardMatchingCopy ever writes or deletes save-like paths.
 */
package com.cynoria.mkxpz;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 安装游戏资源包，并以 SHA-256 哈希校验。*/
public final class ContentInstaller {
    /**
     * Called once per file entry of the archive, including entries skipped because the installed
     * copy already matched; done counts up to total, which is the manifest's file count.
     */
    public interface Progress { void update(int done, int total, String path); }

    /**
     * install opens it exactly once, and the stream is closed when install's zip stream closes.
     */
    public interface Source { InputStream open() throws IOException; }

    /** 从 APK 的 assets 打开资源包；关闭流时一并关闭 APK。 */
    public static InputStream openPayload(final String base) throws IOException {
        // The APK is opened here and ownership passes to the returned stream, so the caller must
        // close that stream to release the APK.
        final ZipFile apk = new ZipFile(base);
        try {
            final ZipEntry entry = apk.getEntry("assets/game.zip");
            if (entry == null) {
                throw new FileNotFoundException("APK 缺少游戏资源：assets/game.zip");
            }
            // Closing the wrapper closes the entry stream first and then the APK; the finally
            // still closes the APK if the first close throws.
            return new FilterInputStream(apk.getInputStream(entry)) {
                @Override public void close() throws IOException {
                    try { super.close(); }
                    finally { apk.close(); }
                }
            };
        } catch (final IOException | RuntimeException error) {
            // On any failure before the wrapper is returned, nothing else holds the APK, so it is
            // closed here; a close error is dropped so the original error is the one rethrown.
            try { apk.close(); } catch (final IOException ignored) { }
            throw error;
        }
    }

    /**
     * Streams the file through SHA-256 in 256 KiB chunks and returns 64 lowercase hex characters.
     * Callers compare this with the manifest's sha256 using equals, which is case-sensitive.
     */
    private static String hash(final File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[262144];
        try (final InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        final StringBuilder result = new StringBuilder();
        for (final byte value : digest.digest()) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it formats as "ff".
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Case-insensitive check for player data: anything under saves/ or backup-before-import/, plus
     * top-level paths that match the save pattern in full. For example, "Save01.rvdata2" and
     * "qsave.rxdata.bak" match, while "Data/Save01.rvdata2" does not because the pattern has no
     * directory part.
     */
    private static boolean protectedName(final String relative) {
        final String lower = relative.toLowerCase(Locale.ROOT);
        return lower.startsWith("saves/") || lower.startsWith("backup-before-import/")
                || lower.matches("(?:save[^/]*|publicdata|qsave)\\.(?:rvdata2?|rxdata)(?:\\.bak)?");
    }

    /**
     * Deletes installed files that an earlier install recorded as owned and whose size and hash
     * exactly match this manifest. Files that are missing, changed, protected or never owned are
     * left alone. Without an owned-files list it does nothing.
     */
    public static void discardMatchingCopy(final JSONObject manifest, final File target) throws Exception {
        final File ownedFile = new File(target, ".vxapk-content-files.json");
        if (!ownedFile.isFile()) return;
        final StringBuilder builder = new StringBuilder();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(ownedFile), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null;) {
                // Caps the accumulated text at 16 MiB before appending, so an oversized list fails
                // with an IOException instead of growing the builder without bound; lines are
                // joined without separators.
                if (builder.length() + line.length() > 16 * 1024 * 1024) {
                    throw new IOException("旧资源清单过大");
                }
                builder.append(line);
            }
        }
        final Set<String> owned = new HashSet<>();
        // A malformed list throws JSONException straight to the caller; only install wraps it.
        final JSONArray oldFiles = new JSONArray(builder.toString());
        for (int index = 0; index < oldFiles.length(); index++) {
            owned.add(oldFiles.getString(index));
        }
        final JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            final JSONObject expected = files.getJSONObject(index);
            final String relative = expected.getString("path");
            if (!owned.contains(relative) || protectedName(relative)) continue;
            final File installed = target(target, relative);
            if (!installed.isFile()) continue;
            // The size check runs before hashing, so a file with a different size is never read in
            // full.
            if (installed.length() != expected.getLong("size")) continue;
            // Only a copy confirmed identical is deleted, and a failed delete aborts with the
            // remaining entries unprocessed.
            if (hash(installed).equals(expected.getString("sha256")) && !installed.delete()) {
                throw new IOException("无法移除已确认的旧资源副本");
            }
        }
    }

    /**
     * Resolves a manifest or archive path under root. Absolute, backslash and colon paths are
     * rejected outright, then any path whose canonical form is not strictly inside root;
     * "a/../../x", for example, fails. Appending the separator stops a sibling like "/game2"
     * passing as inside "/game", and also rejects a path equal to root itself.
     */
    private static File target(final File root, final String relative) throws IOException {
        if (relative.startsWith("/") || relative.indexOf('\\') >= 0 || relative.contains(":")) {
            throw new IOException("无效资源路径");
        }
        final File file = new File(root, relative);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("资源路径越界");
        }
        return file;
    }

    /**
     * Replaces destination by rename, so it only ever receives a fully written and synced file; a
     * failed rename is reported as an IOException.
     */
    private static void commit(final File temporary, final File destination) throws IOException {
        if (!temporary.renameTo(destination)) {
            throw new IOException("无法替换资源：" + destination.getName());
        }
    }

    public static void install(final Source source, final JSONObject manifest, final File target,
                               final Progress progress) throws Exception {
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("无法创建游戏目录");
        final String remoteVersion = manifest.getString("version");
        final File versionFile = new File(target, ".vxapk-content-version");
        // The marker is written only after every other step succeeds, so a matching first line
        // means this version is fully installed and the archive is never opened.
        if (versionFile.isFile()) {
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(versionFile), "UTF-8"))) {
                if (remoteVersion.equals(reader.readLine())) return;
            }
        }
        final JSONArray files = manifest.getJSONArray("files");
        final Map<String, JSONObject> expected = new LinkedHashMap<>();
        final Set<String> satisfied = new HashSet<>();
        // The space estimate starts from a fixed 64 MiB margin. For each file not already correct
        // it adds only the growth over the existing copy: a 10 MiB entry replacing a 4 MiB file
        // adds 6 MiB, and one replacing a 12 MiB file adds 0.
        long requiredBytes = 64L * 1024 * 1024;
        long largestEntry = 0;
        for (int index = 0; index < files.length(); index++) {
            final JSONObject item = files.getJSONObject(index);
            final String relative = item.getString("path");
            // put returns the previous mapping, so a repeated path is caught in the same step as
            // the protected check.
            if (protectedName(relative) || expected.put(relative, item) != null) {
                throw new IOException("资源清单包含受保护或重复文件");
            }
            final File installed = target(target, relative);
            final long expectedSize = item.getLong("size");
            // Already-correct files go into satisfied and are skipped while streaming, so running
            // again after an interruption only rewrites what is missing or wrong.
            if (installed.isFile() && installed.length() == expectedSize
                    && hash(installed).equals(item.getString("sha256"))) {
                satisfied.add(relative);
                continue;
            }
            requiredBytes += Math.max(0, expectedSize - (installed.isFile() ? installed.length() : 0));
            largestEntry = Math.max(largestEntry, expectedSize);
        }
        // 额外预留最大条目的临时副本空间。
        final long workingBytes = requiredBytes + largestEntry;
        if (target.getUsableSpace() < workingBytes) {
            // Rounds up to whole MiB; for example, 64 MiB plus one byte reports 65 MB.
            throw new IOException("空间不足，准备资源还需约 "
                    + ((workingBytes + (1024 * 1024 - 1)) / (1024 * 1024)) + " MB");
        }
        int processed = 0;
        final Set<String> written = new HashSet<>();
        final byte[] buffer = new byte[262144];
        try (final ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(source.open(), 512 * 1024))) {
            // Every file entry must name a manifest path and appear only once; an extra or
            // repeated entry aborts before anything is written for it.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.isDirectory()) continue;
                final String relative = entry.getName();
                final JSONObject item = expected.get(relative);
                if (item == null || !written.add(relative)) {
                    throw new IOException("资源与清单不一致：" + relative);
                }
                // Satisfied entries are not read here; the next getNextEntry skips their data.
                if (!satisfied.contains(relative)) {
                    final File destination = target(target, relative);
                    final File parent = destination.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建目录");
                    // The temporary sits beside the destination, so the later rename stays within
                    // one directory.
                    final File temporary = new File(destination.getPath() + ".vxapk-installing");
                    try {
                        long writtenBytes = 0;
                        try (final FileOutputStream out = new FileOutputStream(temporary)) {
                            while (true) {
                                final int read = zip.read(buffer);
                                if (read == -1) break;
                                writtenBytes += read;
                                // The check runs before each write, so no bytes beyond the
                                // declared size ever reach the temporary file.
                                if (writtenBytes > item.getLong("size")) throw new IOException("资源大小超限");
                                out.write(buffer, 0, read);
                            }
                            // Syncing before hashing and renaming makes the content durable before
                            // it replaces the old file.
                            out.getFD().sync();
                        }
                        if (writtenBytes != item.getLong("size")
                                || !hash(temporary).equals(item.getString("sha256"))) {
                            throw new IOException("资源校验失败：" + relative);
                        }
                        commit(temporary, destination);
                    } finally {
                        // After a successful commit the temporary no longer exists; after any
                        // failure it is removed so no partial file is left behind.
                        if (temporary.exists()) temporary.delete();
                    }
                }
                // Satisfied entries are counted too, so done reaches total only when every
                // manifest path has appeared.
                progress.update(++processed, expected.size(), relative);
            }
        }
        // Catches manifest paths the archive never contained; by this point, all files that were
        // present are already committed.
        if (!written.equals(expected.keySet())) throw new IOException("资源包文件不完整");
        final File ownedFile = new File(target, ".vxapk-content-files.json");
        if (ownedFile.isFile()) {
            try {
                final StringBuilder builder = new StringBuilder();
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(ownedFile), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null;) builder.append(line);
                }
                final JSONArray oldFiles = new JSONArray(builder.toString());
                for (int index = 0; index < oldFiles.length(); index++) {
                    final String oldPath = oldFiles.getString(index);
                    // Only paths the previous install owned and the new manifest dropped are
                    // deleted, and protected paths survive even if listed.
                    if (!expected.containsKey(oldPath) && !protectedName(oldPath)) {
                        final File obsolete = target(target, oldPath);
                        if (obsolete.isFile() && !obsolete.delete()) throw new IOException("无法移除旧资源");
                    }
                }
            } catch (final JSONException error) {
                throw new IOException("旧资源清单损坏", error);
            }
        }
        // The owned list, then the Saves directory, then the version marker are written in that
        // order. A failure before the last commit leaves the old marker or none, so the next call
        // installs again.
        final JSONArray ownedFiles = new JSONArray();
        for (final String path : expected.keySet()) ownedFiles.put(path);
        final File ownedTemporary = new File(ownedFile.getPath() + ".tmp");
        try (final FileOutputStream out = new FileOutputStream(ownedTemporary)) {
            out.write(ownedFiles.toString().getBytes("UTF-8"));
            out.getFD().sync();
        }
        commit(ownedTemporary, ownedFile);
        // The mkdirs result is ignored; the directory may already exist.
        new File(target, "Saves").mkdirs();
        final File temporary = new File(versionFile.getPath() + ".tmp");
        try (final FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(remoteVersion.getBytes("UTF-8"));
            out.getFD().sync();
        }
        commit(temporary, versionFile);
    }
}
