package com.cynoria.mkxpz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under serving game files: the APK reader, the range window and the directory index. */
public class WebAssetsTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private static final byte[] TEXT = "hello, packed game".getBytes(StandardCharsets.UTF_8);

	static void put(ZipOutputStream zip, String name, byte[] data, boolean stored) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	/** An APK whose assets/game.zip holds a stored a.txt and a deflated Data/B.json. */
	private File apk(boolean storedContainer) throws Exception {
		java.io.ByteArrayOutputStream game = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(game)) {
			put(zip, "a.txt", TEXT, true);
			put(zip, "Data/B.json", TEXT, false);
		}
		File apk = folder.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			put(zip, "AndroidManifest.xml", new byte[] {1, 2, 3}, false);
			put(zip, "assets/game.zip", game.toByteArray(), storedContainer);
		}
		return apk;
	}

	@Test
	public void readsStoredAndDeflatedEntriesAndChecksTheirCrc() throws Exception {
		File apk = apk(true);
		ApkGameAssets assets = new ApkGameAssets(apk);
		assertArrayEquals(TEXT, Launch.read(assets.open("A.TXT")));
		assertArrayEquals(TEXT, Launch.read(assets.open("data/b.json")));
		assertEquals(TEXT.length, assets.item("data/B.json").size);
		try {
			assets.item("Data/");
			fail();
		} catch (java.io.FileNotFoundException expected) {}
		try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
			file.seek(assets.item("a.txt").offset);
			file.write('H');
		}
		try {
			Launch.read(assets.open("a.txt"));
			fail();
		} catch (IOException expected) {
			assertEquals("APK 资源 CRC 不符", expected.getMessage());
		}
	}

	@Test
	public void refusesACompressedContainerAndABrokenDirectory() throws Exception {
		try {
			new ApkGameAssets(apk(false));
			fail();
		} catch (IOException expected) {
			assertEquals("APK 游戏资源必须使用可直接读取的 ZIP 容器", expected.getMessage());
		}
		File apk = apk(true);
		try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
			file.setLength(file.length() - 3);
		}
		try {
			new ApkGameAssets(apk);
			fail();
		} catch (IOException expected) {
			assertEquals("APK 游戏资源目录不完整", expected.getMessage());
		}
	}

	@Test
	public void aRangeWindowStopsAtItsLengthAndCountsItsOffsetForStreams() throws Exception {
		InputStream window = new WebAssetRangeStream(new ByteArrayInputStream(TEXT), 7, 6, false);
		assertEquals("packed", new String(Launch.read(window), StandardCharsets.UTF_8));
		WebAssetRangeStream stream = new WebAssetRangeStream(new ByteArrayInputStream(TEXT), 4, 3, true);
		assertEquals(7, stream.available());
		assertEquals(4, stream.skip(10));
		assertEquals('o', stream.read());
		assertEquals(",", new String(Launch.read(new WebAssetRangeStream(new ByteArrayInputStream(TEXT), 5, 1, true)), StandardCharsets.UTF_8));
		try {
			new WebAssetRangeStream(new ByteArrayInputStream(TEXT), 30, 1, false);
			fail();
		} catch (IOException expected) {
			assertEquals("Truncated resource range", expected.getMessage());
		}
		File game = folder.newFile("game.bin");
		try {
			new WebAssetRangeStream(game, -1, 1, false);
			fail();
		} catch (IllegalArgumentException expected) {
			try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
				for (Path fd : (Iterable<Path>) open::iterator)
					assertFalse(fd.toFile().exists() && Files.readSymbolicLink(fd).equals(game.toPath()));
			}
		}
	}

	@Test
	public void theIndexListsDirectoriesWhateverTheirCase() {
		WebAssetIndex index = new WebAssetIndex(Arrays.asList("img/Pictures/b.png", "IMG/a.png", "index.html"));
		assertTrue(index.isDirectory("Img"));
		assertFalse(index.isDirectory("index.html"));
		assertEquals("a.png", index.children("img").get(0).name);
		assertEquals("Pictures", index.children("img").get(1).name);
		assertTrue(index.children("img").get(1).directory);
		assertTrue(index.children("missing").isEmpty());
	}
}
