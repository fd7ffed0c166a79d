package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What the app does, each through LauncherActivity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private static String body(WebResourceResponse response) throws Exception {
		return new String(Launch.read(response.getData()), StandardCharsets.UTF_8);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the tools menu with its button and picks an item. */
	private static void tool(Launch app, int item) {
		app.button("设置 / 备份").performClick();
		shadowOf(dialog()).clickOnItem(item);
	}

	/** Answers the document picker that the app opened last with a file in the temp folder. */
	private static void pick(Launch app, File file) {
		Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void servesGameFilesAndThePoster() throws Exception {
		Launch app = new Launch();
		WebResourceResponse json = app.get(Launch.GAME + "DATA/system.json", new HashMap<>());
		assertEquals(200, json.getStatusCode());
		assertEquals("application/json", json.getMimeType());
		assertTrue(body(json).contains("Sample Quest"));
		WebResourceResponse poster = app.get(WebVideoPoster.URL + "?v=1", new HashMap<>());
		assertEquals(200, poster.getStatusCode());
		assertEquals("image/png", poster.getMimeType());
		assertNotNull(ImageIO.read(poster.getData()));
		assertEquals(404, app.get(Launch.GAME + "vxforge/video-poster.png", new HashMap<>()).getStatusCode());
	}

	@Test
	public void answersOneByteRangeAndRefusesOthers() throws Exception {
		Launch app = new Launch();
		WebResourceResponse part = app.get(Launch.GAME + "index.html", Collections.singletonMap("range", "bytes=2-5"));
		assertEquals(206, part.getStatusCode());
		assertEquals("DOCT", body(part));
		assertTrue(part.getResponseHeaders().get("Content-Range").startsWith("bytes 2-5/"));
		WebResourceResponse tail = app.get(Launch.GAME + "index.html", Collections.singletonMap("Range", "bytes=-8"));
		assertEquals(206, tail.getStatusCode());
		assertEquals("</html>\n", body(tail));
		WebResourceResponse beyond = app.get(Launch.GAME + "index.html", Collections.singletonMap("Range", "bytes=99999-"));
		assertEquals(416, beyond.getStatusCode());
		assertTrue(beyond.getResponseHeaders().get("Content-Range").startsWith("bytes */"));
	}

	@Test
	public void overlayFilesComeBeforeApkFilesAndStrangersGet404() throws Exception {
		PatchFiles.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "web-assets-overlay/data/System.json"),
				"{\"gameTitle\":\"示例任务\"}".getBytes(StandardCharsets.UTF_8));
		Launch app = new Launch();
		assertEquals("{\"gameTitle\":\"示例任务\"}", body(app.get(Launch.GAME + "data/System.json", new HashMap<>())));
		assertEquals(404, app.get(Launch.GAME + "data/Missing.json", new HashMap<>()).getStatusCode());
		assertEquals(404, app.get("https://example.com/game/data/System.json", new HashMap<>()).getStatusCode());
		assertEquals("Sample Quest", app.bridge().originalGameTitle());
	}

	@Test
	public void savesThroughTheBridge() {
		LauncherActivity.Bridge bridge = new Launch().bridge();
		assertEquals("", bridge.writeSave("mv_file1", "{\"gold\":5}"));
		assertTrue(bridge.hasSave("mv_file1"));
		assertEquals("{\"gold\":5}", bridge.readSave("mv_file1"));
		assertEquals("", bridge.removeSave("mv_file1"));
		assertFalse(bridge.hasSave("mv_file1"));
		assertEquals("保存失败：存档名无效", bridge.writeSave("../mv_file1", "x"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), bridge.saveGameIdentity());
	}

	@Test
	public void offersAReadOnlyFileSystem() throws Exception {
		LauncherActivity.Bridge bridge = new Launch().bridge();
		JSONObject stat = new JSONObject(bridge.assetOperation("stat", "Data/System.json"));
		assertEquals("file", stat.getJSONObject("value").getString("kind"));
		JSONObject list = new JSONObject(bridge.assetOperation("list", "data"));
		assertEquals("Actors.json", list.getJSONArray("value").getJSONObject(0).getString("name"));
		String read = new JSONObject(bridge.assetOperation("read", "index.html")).getString("value");
		assertTrue(new String(android.util.Base64.decode(read, 0), StandardCharsets.UTF_8).startsWith("<!DOCTYPE html>"));
		assertEquals("ENOENT", new JSONObject(bridge.assetOperation("stat", "data/None.json")).getString("code"));
		assertEquals("EACCES", new JSONObject(bridge.assetOperation("read", "data/../index.html")).getString("code"));
		assertEquals("ENOTDIR", new JSONObject(bridge.assetOperation("list", "index.html")).getString("code"));
		assertEquals("EISDIR", new JSONObject(bridge.assetOperation("read", "js")).getString("code"));
		assertEquals("ENOSYS", new JSONObject(bridge.assetOperation("write", "index.html")).getString("code"));
		assertTrue(bridge.hasAsset("JS\\plugins.js"));
	}

	@Test
	public void reportsPageErrorsWithARetryForVideos() {
		Launch app = new Launch();
		app.bridge().reportError("视频无法加载：movies/opening.webm");
		Launch.waitFor(() -> dialog() != null);
		assertEquals("视频无法加载：movies/opening.webm", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Launch.waitFor(() -> true);
		assertEquals("window.VxForgeRetryVideo&&window.VxForgeRetryVideo()", app.lastScript());
	}

	@Test
	public void playsNativeMoviesFromMoviesOnly() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Launch app = new Launch();
		assertFalse(app.bridge().playNativeVideo("data/System.json", "1", 1));
		assertFalse(app.bridge().playNativeVideo("movies/../movies/opening.webm", "1", 1));
		assertTrue(app.bridge().playNativeVideo("Movies/Opening.webm", "2", 0.5));
		Launch.waitFor(() -> Launch.find(TextureView.class, app.root()) != null);
		Launch.waitFor(() -> app.lastScript().contains("VxForgeNativeVideoEvent(\"2\",\"prepared\""));
		app.bridge().stopNativeVideo();
		Launch.waitFor(() -> Launch.find(TextureView.class, app.root()) == null);
	}

	@Test
	public void touchKeysReachThePage() {
		Launch app = new Launch();
		TextView confirm = app.button("确定");
		confirm.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("window.VxForgeKey&&VxForgeKey(13,true)", app.lastScript());
		confirm.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("window.VxForgeKey&&VxForgeKey(13,false)", app.lastScript());
		app.activity.onBackPressed();
		assertTrue(app.lastScript().startsWith("window.VxForgeKey&&VxForgeKey(27,true)"));
	}

	@Test
	public void qteModeReplacesAndRestoresTheControls() {
		Launch app = new Launch();
		app.button("QTE 模式").performClick();
		assertNotNull(Launch.find(QteControls.class, app.root()));
		assertEquals(View.GONE, app.button("确定").getVisibility());
		app.button("退出 QTE").performClick();
		assertNull(Launch.find(QteControls.class, app.root()));
		assertEquals(View.VISIBLE, app.button("确定").getVisibility());
	}

	@Test
	public void toolsMenuHidesAndShowsTheKeysAndOpensTheSaveScreen() {
		Launch app = new Launch();
		tool(app, 3);
		assertEquals(View.GONE, Launch.find(RoundDirectionalPad.class, app.root()).getVisibility());
		assertEquals(View.VISIBLE, app.button("设置 / 备份").getVisibility());
		tool(app, 3);
		assertEquals(View.VISIBLE, Launch.find(RoundDirectionalPad.class, app.root()).getVisibility());
		tool(app, 0);
		assertTrue(app.lastScript().contains("SceneManager.push(Scene_Save)"));
	}

	@Test
	public void savesGoOutAsZipAndComeBack() throws Exception {
		Launch app = new Launch();
		app.bridge().writeSave("mv_file1", "old");
		File zip = folder.newFile("saves.zip");
		tool(app, 1);
		pick(app, zip);
		Launch.waitFor(() -> "存档已导出".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		app.bridge().writeSave("mv_file1", "newer");
		tool(app, 2);
		pick(app, zip);
		Launch.waitFor(() -> "old".equals(app.bridge().readSave("mv_file1")));
		File[] backups = new File(app.activity.getFilesDir(), "web-saves-before-import").listFiles();
		assertEquals("newer", new String(Files.readAllBytes(new File(backups[0], "mv_file1").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aSaveZipOfAnotherAppIsRefused() throws Exception {
		Launch app = new Launch();
		File zip = folder.newFile("other.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("vxforge-web-saves.json"));
			out.write("{\"format\":1,\"package\":\"com.example.other\"}".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("mv_file1"));
			out.write("theirs".getBytes(StandardCharsets.UTF_8));
		}
		tool(app, 2);
		pick(app, zip);
		Launch.waitFor(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getMessage()).startsWith("存档操作未完成"));
		assertEquals("存档操作未完成：这不是本游戏导出的存档 ZIP", shadowOf(dialog()).getMessage().toString());
		assertNull(app.bridge().readSave("mv_file1"));
	}

	@Test
	public void exportsTheDiagnostics() throws Exception {
		Launch app = new Launch();
		app.get(Launch.GAME + "data/Missing.json", new HashMap<>());
		tool(app, 5);
		shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"fps\":60}"));
		File report = folder.newFile("report.json");
		pick(app, report);
		Launch.waitFor(() -> "排查记录已导出".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
		assertEquals(60, json.getJSONObject("runtime").getInt("fps"));
		assertTrue(json.getJSONObject("assetFailures").has(Launch.GAME + "data/Missing.json"));
	}

	private static String message() {
		return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
	}

	@Test
	public void importsADictionaryForTheNextStartAndRevertsIt() throws Exception {
		Launch app = new Launch();
		File dictionary = folder.newFile("translation.json");
		Files.write(dictionary.toPath(), "{\"Sample Quest\":\"示例任务\"}".getBytes(StandardCharsets.UTF_8));
		tool(app, 4);
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.waitFor(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
		pick(app, dictionary);
		Launch.waitFor(() -> message().startsWith("已校验并保存汉化资源 2 个"));
		assertEquals(404, app.get(Launch.GAME + "vxforge.translation.js", new HashMap<>()).getStatusCode());
		app.controller.pause().stop().destroy();
		Launch next = new Launch();
		assertTrue(body(next.get(Launch.GAME + "vxforge.translation.js", new HashMap<>())).contains("示例任务"));
		tool(next, 4);
		shadowOf(dialog()).clickOnItem(3);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.waitFor(() -> message().startsWith("已安排撤销"));
		next.controller.pause().stop().destroy();
		assertEquals(404, new Launch().get(Launch.GAME + "vxforge.translation.js", new HashMap<>()).getStatusCode());
	}

	@Test
	public void offersTheTranslationMenuOnceWhenThePageMarksForeignText() {
		Launch app = new Launch();
		app.bridge().foreignText();
		app.controller.windowFocusChanged(true);
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("检测到可能未汉化的文本", String.valueOf(shadowOf(dialog()).getTitle()));
		ShadowAlertDialog.reset();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(dialog());
	}

	@Test
	public void exportsTheTextsThatTheGameExtracted() throws Exception {
		Launch app = new Launch();
		File game = folder.newFolder("game");
		new TranslationUI(app.activity, false, game).menu();
		shadowOf(dialog()).clickOnItem(2);
		Launch.waitFor(() -> new File(game, ".vxforge-export-request").isFile());
		PatchFiles.write(new File(game, ".vxforge-texts.tsv"), (android.util.Base64.encodeToString("Hello \\C[1]world".getBytes(StandardCharsets.UTF_8), 2)
				+ "\n" + android.util.Base64.encodeToString("Good bye".getBytes(StandardCharsets.UTF_8), 2) + "\n").getBytes(StandardCharsets.UTF_8));
		PatchFiles.write(new File(game, ".vxforge-texts-report.properties"), "entries=2\n".getBytes(StandardCharsets.UTF_8));
		PatchFiles.write(new File(game, ".vxforge-texts-status.txt"), "提取完成".getBytes(StandardCharsets.UTF_8));
		Launch.waitFor(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
		File saved = folder.newFile("texts.zip");
		pick(app, saved);
		Launch.waitFor(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getTitle()).startsWith("文件已保存并核对"));
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(saved))) {
			assertEquals("给AI翻译-part001.json", zip.getNextEntry().getName());
			JSONObject part = new JSONObject(new String(Launch.read(zip), StandardCharsets.UTF_8)).getJSONObject("translations");
			assertEquals(2, part.length());
			assertTrue(part.has("Hello \\C[1]world"));
		}
	}

	@Test
	public void installsTheApkPayloadAndTheNextStartDiscardsThatOldCopy() throws Exception {
		File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
		JSONObject manifest = new JSONObject(new String(Launch.read(RuntimeEnvironment.getApplication().getAssets().open("content.json")), StandardCharsets.UTF_8));
		int[] done = new int[1];
		ContentInstaller.install(() -> ContentInstaller.openPayload(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir),
				manifest, old, (count, total, path) -> done[0] = count);
		assertEquals(manifest.getJSONArray("files").length(), done[0]);
		assertEquals("Sample Quest", new JSONObject(new String(Files.readAllBytes(new File(old, "data/System.json").toPath()), StandardCharsets.UTF_8)).getString("gameTitle"));
		new Launch();
		assertFalse(new File(old, "data/System.json").exists());
		assertTrue(new File(old, "Saves").isDirectory());
	}
}
