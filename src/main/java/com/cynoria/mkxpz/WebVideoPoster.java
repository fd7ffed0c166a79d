/*
 * The poster image that the game page gives its video elements while they load, so the WebView's
 * default play-button image never shows. It is served from the app's own origin, outside /game/,
 * so it can never hide a game file.
 */
package com.cynoria.mkxpz;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public final class WebVideoPoster {
	/** The page sets this URL as the poster attribute of its video elements. */
	public static final String URL = "https://appassets.androidplatform.net/vxforge/video-poster.png";
	/** A 1×1 opaque black PNG, the colour of the movie layer. */
	private static final String PNG
			= "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR42mNgAAAAAgAB5Sfe/AAAAABJRU5ErkJggg==";

	private WebVideoPoster() {}

	/** A query string or fragment, such as a cache-busting ?v=2, does not matter. */
	public static boolean matches(String url) {
		return url.split("[?#]", 2)[0].equals(URL);
	}

	public static byte[] bytes() {
		return Base64.decode(PNG, Base64.DEFAULT);
	}

	public static Map<String, String> headers(String origin) {
		Map<String, String> headers = new HashMap<>();
		headers.put("Access-Control-Allow-Origin", origin);
		headers.put("Cache-Control", "max-age=86400");
		headers.put("Content-Length", Integer.toString(bytes().length));
		return headers;
	}
}
