package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command runs this class: it prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
	@Test
	public void opensTheGamePageFromThePackedApk() throws Exception {
		Activity splash = Robolectric.buildActivity(LauncherActivity.class).create().get();
		System.out.println("Splash: " + Launch.find(TextView.class, splash.findViewById(android.R.id.content), "正在检查游戏资源……").getText());
		Launch app = new Launch();
		String version = new JSONObject(new String(Launch.read(app.activity.getAssets().open("content.json")), "UTF-8")).getString("version");
		String url = shadowOf(app.web).getLastLoadedUrl();
		System.out.println("WebView loads: " + url);
		assertEquals(Launch.GAME + "index.html?v=" + version, url);
		WebResourceResponse page = app.get(Launch.GAME + "index.html", new HashMap<>());
		assertEquals(200, page.getStatusCode());
		assertTrue(new String(Launch.read(page.getData()), "UTF-8").contains("<title>Sample Quest</title>"));
	}

	@Test
	public void anApkThatDoesNotMatchItsManifestIsRefused() throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// An empty game.zip: the APK no longer holds the files that content.json lists.
			WebAssetsTest.put(zip, "assets/game.zip", new byte[] {0x50, 0x4b, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, true);
		}
		String packed = RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir;
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
		try {
			Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			Launch.waitFor(() -> Launch.find(TextView.class, activity.findViewById(android.R.id.content), "准备失败：") != null);
		} finally {
			RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = packed;
		}
	}
}
