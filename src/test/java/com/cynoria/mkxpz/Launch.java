package com.cynoria.mkxpz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts LauncherActivity from the packed APK as a user does, and reaches what it shows. */
final class Launch {
	static final String GAME = "https://appassets.androidplatform.net/game/";
	final ActivityController<LauncherActivity> controller;
	final LauncherActivity activity;
	final WebView web;

	Launch() {
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		activity = controller.get();
		waitFor(() -> find(WebView.class, root()) != null);
		web = find(WebView.class, root());
	}

	View root() {
		return activity.findViewById(android.R.id.content);
	}

	LauncherActivity.Bridge bridge() {
		return (LauncherActivity.Bridge)shadowOf(web).getJavascriptInterface("VxForge");
	}

	String lastScript() {
		return shadowOf(web).getLastEvaluatedJavascript();
	}

	WebResourceResponse get(String url, Map<String, String> headers) {
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return headers; }
		});
	}

	TextView button(String text) {
		return find(TextView.class, root(), text);
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue("timed out; last dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()), System.currentTimeMillis() < end);
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	static <T extends View> T find(Class<T> type, View view, String... text) {
		if (type.isInstance(view) && (text.length == 0 || ((TextView)view).getText().toString().startsWith(text[0])))
			return type.cast(view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
			T found = find(type, ((ViewGroup)view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static byte[] read(InputStream input) throws Exception {
		try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			in.transferTo(output);
			return output.toByteArray();
		}
	}
}
