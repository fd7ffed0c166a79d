package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The website's XLSX parts, written by the export and read back on import. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTableTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private static final String PROFILE = "A knight who carries ⟦VX1⟧the old sword⟦VX2⟧ for ⟦VX3⟧ days.";
	private static final String TRANSLATED = "<r><t>一名携带⟦VX1⟧古剑⟦VX2⟧</t></r><r><t>已 ⟦VX3⟧ 天的骑士。</t></r>";

	/** Exports the game's texts as XLSX parts, lets "the website" edit the one sheet, and stages the ZIP. */
	private JSONObject translate(UnaryOperator<String> website, String shared) throws Exception {
		File game = folder.newFolder("game");
		PatchFiles.write(new File(game, "data/Actors.json"), ("[null,{\"name\":\"Harold\",\"profile\":"
				+ JSONObject.quote("A knight who carries \\C[2]the old sword\\C[0] for %1 days.") + "}]").getBytes(StandardCharsets.UTF_8));
		File export = new File(folder.getRoot(), "export.zip");
		PatchFiles.exportBundle(game, export, true, true);
		byte[] returned = edit(Files.readAllBytes(export.toPath()), "给网站翻译-part001.xlsx", workbook -> edit(workbook,
				"xl/worksheets/sheet1.xml", sheet -> website.apply(new String(sheet, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
				// A website's copy keeps the translated source cell in shared strings, in two runs.
				"xl/sharedStrings.xml", "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><si>" + shared + "</si></sst>"));
		File stage = new File(folder.getRoot(), "stage");
		PatchFiles.stage(new ByteArrayInputStream(returned), stage, true, false, "Data/Scripts.rvdata");
		String script = new String(Files.readAllBytes(new File(stage, "vxforge.translation.js").toPath()), StandardCharsets.UTF_8);
		return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
	}

	/** Copies a ZIP with one entry changed and the given name and text pairs added. */
	private static byte[] edit(byte[] zip, String name, UnaryOperator<byte[]> change, String... added) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream out = new ZipOutputStream(result)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] data = Launch.read(new java.io.FilterInputStream(in) { public void close() {} });
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals(name) ? change.apply(data) : data);
			}
			for (int i = 0; i < added.length; i += 2) {
				out.putNextEntry(new ZipEntry(added[i]));
				out.write(added[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception error) {
			throw new AssertionError(error);
		}
		return result.toByteArray();
	}

	/** The profile's source cell, translated in place and moved to shared string 0. */
	private static String inPlace(String sheet) {
		return sheet.replaceFirst("<c r=\"(B\\d+)\" t=\"inlineStr\"><is><t xml:space=\"preserve\">" + PROFILE + "</t></is></c>",
				"<c r=\"$1\" t=\"s\"><v>0</v></c>");
	}

	@Test
	public void websiteTranslationsComeBackWithTheirControlTokens() throws Exception {
		JSONObject saved = translate(sheet -> inPlace(sheet).replaceFirst("(<c r=\"B(\\d+)\"[^>]*><is><t[^>]*>Harold</t></is></c>)",
				"$1<c r=\"C$2\" t=\"inlineStr\"><is><t>哈罗德</t></is></c>"), TRANSLATED);
		assertEquals("一名携带\\C[2]古剑\\C[0]已 %1 天的骑士。", saved.getString("A knight who carries \\C[2]the old sword\\C[0] for %1 days."));
		assertEquals("哈罗德", saved.getString("Harold"));
		assertEquals(2, saved.length());
	}

	@Test
	public void aLostMarkerOrARemovedRowIsRefused() throws Exception {
		try {
			translate(TranslationTableTest::inPlace, TRANSLATED.replace("⟦VX2⟧", ""));
			fail();
		} catch (java.io.IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("译文改变了控制符或占位符"));
		}
		folder.delete(); folder.create();
		try {
			translate(sheet -> inPlace(sheet).replaceFirst("<row r=\"\\d+\"><c[^>]*><is><t[^>]*>\\d+</t></is></c><c[^>]*><is><t[^>]*>Harold</t>.*?</row>", ""), TRANSLATED);
			fail();
		} catch (java.io.IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("原文条目被修改"));
		}
	}
}
