package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of translation patches: dictionary formats, token checks, staging and activation. */
@RunWith(RobolectricTestRunner.class)
public class PatchFilesTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] utf(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static ByteArrayInputStream zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(utf(namesAndTexts[i + 1]));
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static String failure(Callable action) {
		try {
			action.call();
		} catch (Exception expected) {
			return expected.getMessage();
		}
		throw new AssertionError("no failure");
	}

	private interface Callable { void call() throws Exception; }

	private static String text(File file) throws IOException {
		return PatchFiles.text(new FileInputStream(file), 1 << 20);
	}

	@Test
	public void readsCsvTranslatorProjectsAndCheckedJson() throws Exception {
		Map<String, String> csv = PatchFiles.dictionary("原文,译文\r\n\"Hi, \"\"you\"\"\",\"你好，\"\"你\"\"\"\nHP %1,,生命 %1\n");
		assertEquals("你好，\"你\"", csv.get("Hi, \"you\""));
		assertEquals("生命 %1", csv.get("HP %1"));
		assertEquals(2, csv.size());
		Map<String, String> project = PatchFiles.dictionary("{\"project\":{\"files\":{\"data/Items.json\":{\"data\":[[\"Potion\",\"药水\"],[\"Ether\",\"\"]]}}}}");
		assertEquals("{Potion=药水}", project.toString());
		JSONObject keys = new JSONObject().put("Potion", "").put("Ether", "");
		String checked = new JSONObject().put("format", "vxforge.translation.v2").put("source_sha256", PatchFiles.catalogHash(keys))
				.put("translations", new JSONObject().put("Potion", "药水").put("Ether", "")).toString();
		assertEquals("{Potion=药水}", PatchFiles.dictionary(checked).toString());
		assertTrue(failure(() -> PatchFiles.dictionary(checked.replace("Ether", "Elixir"))).startsWith("AI 返回的原文条目被修改"));
		assertTrue(failure(() -> PatchFiles.dictionary("{\"Potion\":\"\"}")).startsWith("没有可使用的译文"));
		assertTrue(PatchFiles.dictionary("{\"Potion\":\"\"}", true).isEmpty());
	}

	@Test
	public void controlTokensMustStayInOrderAndOneSourceHasOneTranslation() throws Exception {
		assertTrue(failure(() -> PatchFiles.dictionary("{\"%1 hits %2\":\"%2 被 %1 击中\"}")).startsWith("译文改变了控制符或占位符"));
		assertEquals("{\\C[2]Go #{actor.name}=\\C[2]前进 #{actor.name}}",
				PatchFiles.dictionary("{\"\\\\C[2]Go #{actor.name}\":\"\\\\C[2]前进 #{actor.name}\",\"\\\\C[1] %1\":\"x\"}").toString());
		assertTrue(failure(() -> PatchFiles.dictionary("[[\"Go\",\"走\"],[\"Go\",\"去\"]]")).startsWith("同一原文有不同上下文译文"));
	}

	@Test
	public void stagingRefusesUnsafePathsScriptsAndSecondDictionaries() throws Exception {
		assertEquals("汉化包路径越界", failure(() -> PatchFiles.stage(zip("../img/a.png", "x"), new File(folder.getRoot(), "s1"), true, false, "")));
		File s2 = new File(folder.getRoot(), "s2");
		assertTrue(failure(() -> PatchFiles.stage(zip("www/js/plugins.js", "x"), s2, true, false, "")).startsWith("该汉化包替换了 JavaScript 插件"));
		File s3 = new File(folder.getRoot(), "s3");
		assertEquals("汉化包含多份字典，请单独选择", failure(() -> PatchFiles.stage(
				zip("translation.json", "{\"A b\":\"甲\"}", "dictionary.csv", "A b,甲"), s3, true, false, "")));
		File s4 = new File(folder.getRoot(), "s4");
		assertTrue(failure(() -> PatchFiles.stage(zip("readme.txt", "hello"), s4, true, false, "")).startsWith("没有可用汉化资源"));
		File s5 = new File(folder.getRoot(), "s5");
		PatchFiles.stage(zip("patch/www/img/pictures/Title.png", "picture", "readme.txt", "hi"), s5, true, false, "");
		assertEquals("picture", text(new File(s5, "img/pictures/Title.png")));
	}

	@Test
	public void activationBacksUpWhatItReplacesAndRestorePutsItBack() throws Exception {
		File active = folder.newFolder("files", "web-assets-overlay");
		PatchFiles.write(new File(active, ".vxapk-content-version"), utf("v1"));
		PatchFiles.write(new File(active, "img/Title.png"), utf("original"));
		File stage = new File(folder.getRoot(), "stage");
		PatchFiles.stage(zip("img/title.png", "translated", "img/new.png", "added"), stage, true, false, "");
		PatchFiles.queue(stage, active);
		assertEquals("", PatchFiles.activate(active));
		assertEquals("translated", text(new File(active, "img/Title.png")));
		assertEquals("added", text(new File(active, "img/new.png")));
		PatchFiles.restore(active);
		assertEquals("original", text(new File(active, "img/Title.png")));
		assertFalse(new File(active, "img/new.png").exists());
		PatchFiles.write(new File(active, ".vxapk-content-version"), utf("v2"));
		assertTrue(PatchFiles.activate(active).startsWith("游戏版本已更新，旧汉化已停用"));
		assertEquals("original", text(new File(active, "img/Title.png")));
	}

	@Test
	public void aDictionaryPatchOutlivesAGameUpdate() throws Exception {
		File active = folder.newFolder("files", "web-assets-overlay");
		PatchFiles.write(new File(active, ".vxapk-content-version"), utf("v1"));
		File stage = new File(folder.getRoot(), "stage");
		PatchFiles.stage(new ByteArrayInputStream(utf("{\"A b\":\"甲\"}")), stage, true, false, "");
		PatchFiles.queue(stage, active);
		PatchFiles.write(new File(active, ".vxapk-content-version"), utf("v2"));
		assertEquals("", PatchFiles.activate(active));
		assertEquals("window.VxForgeTranslations={\"A b\":\"甲\"};\n", text(new File(active, "vxforge.translation.js")));
	}
}
