package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of ContentInstaller.install. */
@RunWith(RobolectricTestRunner.class)
public class ContentInstallerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private static ContentInstaller.Source payload(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return () -> new ByteArrayInputStream(bytes.toByteArray());
	}

	private static JSONObject manifest(String version, String sha256) throws Exception {
		return new JSONObject().put("version", version).put("files", new JSONArray()
				.put(new JSONObject().put("path", "data/a.json").put("size", 2).put("sha256", sha256)));
	}

	@Test
	public void skipsAnInstalledVersionAndRefusesAFileThatFailsItsHash() throws Exception {
		File target = folder.newFolder("game");
		String sha = "44136fa355b3678a1146ad16f7e8649e94fb4fc21fe77e8310c060f61caaff8a";
		ContentInstaller.install(payload("data/a.json", "{}"), manifest("1", sha), target, (done, total, path) -> {});
		assertEquals("{}", PatchFiles.text(new java.io.FileInputStream(new File(target, "data/a.json")), 10));
		ContentInstaller.install(() -> { throw new IOException("opened again"); }, manifest("1", sha), target, (done, total, path) -> {});
		try {
			ContentInstaller.install(payload("data/a.json", "[]"), manifest("1", sha), folder.newFolder("other"), (done, total, path) -> {});
			fail();
		} catch (IOException expected) {
			assertEquals("资源校验失败：data/a.json", expected.getMessage());
		}
		assertFalse(new File(folder.getRoot(), "other/data/a.json").exists());
		assertFalse(new File(folder.getRoot(), "other/data/a.json.vxapk-installing").exists());
	}
}
