package com.cynoria.mkxpz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LauncherActivity extends Activity {
private static final String ORIGIN = "https://appassets.androidplatform.net";
private final Map<String, File> resourceOverrides = new HashMap<>();
private final Map<String, String> paths = new HashMap<>();
private final Object saveLock = new Object();
private final Map<View, Integer> normalControlVisibility = new HashMap<>();
private final Set<Integer> held = new HashSet<>();
private final Map<String, String> assetFailures = new LinkedHashMap<>();
private final RoundDirectionalPad.Keys controlKeys = new RoundDirectionalPad.Keys() {
@Override public void change(int keyCode, boolean down) {
LauncherActivity.this.key(keyCode, down);
}
@Override public void cancel(int keyCode) {
LauncherActivity.this.cancelKey(keyCode);
}
};
private WebView web;
private FrameLayout frame, controls, nativeMovieLayer;
private RoundDirectionalPad directionPad;
private QteControls qteControls;
private View extraKeys;
private File game, saves, temporaryMovie;
private ApkGameAssets gameAssets;
private WebAssetIndex assetIndex;
private Bitmap defaultVideoPoster;
private TextureView nativeMovieTexture;
private Surface nativeMovieSurface;
private MediaPlayer nativeVideo;
private TranslationUI translation; private String pendingDiagnostics;
private String nativeMovieToken = null;
private String contentVersion = ""; private volatile boolean destroyed = false; private volatile boolean resumed = false; private volatile boolean windowFocused = false; private boolean errorShown = false, extras = false, qteMode = false, nativeMoviePrepared, nativeMovieStarted;
private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
private void full() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION); }
@Override public void onCreate(Bundle saved){
super.onCreate(saved); full(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
game = new File(getFilesDir(), "web-assets-overlay");
saves = new File(getFilesDir(), "web-saves"); saves.mkdirs();
frame = new FrameLayout(this); frame.setBackgroundColor(Color.BLACK); setContentView(frame);
LinearLayout splash = new LinearLayout(this); splash.setOrientation(LinearLayout.VERTICAL); splash.setGravity(Gravity.CENTER); splash.setBackgroundColor(0xfff5f6f7);
TextView title = new TextView(this); title.setText(getApplicationInfo().loadLabel(getPackageManager())); title.setTextSize(24); title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.DEFAULT_BOLD); title.setTextColor(0xff24282b); splash.addView(title);
TextView status = new TextView(this); status.setTextColor(0xff515960); status.setPadding(dp(16), dp(8), dp(16), dp(12)); status.setText("正在检查游戏资源……"); status.setTextSize(17); splash.addView(status);
ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(0xffb3401c));
splash.addView(progress, new LinearLayout.LayoutParams(Math.min(dp(288), getResources().getDisplayMetrics().widthPixels - dp(32)), dp(10)));
frame.addView(splash, new FrameLayout.LayoutParams(-1,-1));
// Verify the packaged assets against content.json and activate the translation overlay off the UI thread.
new Thread(() -> {
try {
JSONObject manifest = new JSONObject(readText(getAssets().open("content.json"), 16 * 1024 * 1024));
contentVersion = manifest.getString("version");
JSONArray files = manifest.getJSONArray("files");
for(int i = 0; i < files.length(); ++i){
String name = files.getJSONObject(i).getString("path");
paths.put(name.toLowerCase(Locale.ROOT), name);
}
gameAssets = new ApkGameAssets(new File(getApplicationInfo().sourceDir));
File[] old = getCacheDir().listFiles((d, n) -> n.startsWith("game-movie-") && n.endsWith(".media"));
if(old != null) for(File f : old) if(f.isFile()) f.delete();
Set<String> packaged = new HashSet<>();
for(int i = 0; i < files.length(); ++i){
JSONObject item = files.getJSONObject(i);
String name = item.getString("path");
PatchFiles.target(game, name);
if(!packaged.add(name) || gameAssets.item(name).size != item.getLong("size"))
throw new IOException("APK 资源清单不符：" + name);
}
Set<String> archives = new HashSet<>();
for(ApkGameAssets.Item item : gameAssets.items()) if(!item.name.endsWith("/")) archives.add(item.name);
if(!archives.equals(packaged)) throw new IOException("APK 资源与清单不一致");
File oldGame = new File(getFilesDir(), "game");
if(!game.isDirectory()) PatchFiles.restore(oldGame);
if(!game.isDirectory() && !game.mkdirs()) throw new IOException("无法创建汉化覆盖目录");
PatchFiles.restore(game);
File legacyMark = new File(game, ".legacy-copy-checked");
if(!legacyMark.isFile()){ ContentInstaller.discardMatchingCopy(manifest, oldGame); PatchFiles.write(legacyMark, new byte[]{1}); }
PatchFiles.write(new File(game, ".vxapk-content-version"), contentVersion.getBytes(StandardCharsets.UTF_8));
PatchFiles.resources(game, new PatchFiles.ReadOnlyResources() {
@Override public Collection<String> names(){ return archives; }
@Override public InputStream open(String name) throws IOException { return gameAssets.open(name); }
});
if(destroyed){ PatchFiles.resources(game, null); return; }
String texts = PatchFiles.activate(game);
for(File patch : PatchFiles.files(game)){ String name = PatchFiles.relative(game, patch); paths.put(name.toLowerCase(Locale.ROOT), name); resourceOverrides.put(name.toLowerCase(Locale.ROOT), patch); }
assetIndex = new WebAssetIndex(paths.values());
runOnUiThread(() -> { if(!destroyed){ translation = new TranslationUI(this, true, game); startGame(); if(!texts.isEmpty()) Toast.makeText(this, texts, Toast.LENGTH_LONG).show(); } });
} catch(Exception e){
Log.e("VXWEB", "Prepare failed", e);
runOnUiThread(() -> status.setText("准备失败：" + e.getMessage()));
}
}, "VXWEB-Prepare").start();
}
private static String readText(InputStream source, int limit) throws IOException {
try(InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()){
byte[] buffer = new byte[65536]; int read;
while((read = input.read(buffer)) != -1){
if(output.size() + read > limit) throw new IOException("文件超过允许大小");
output.write(buffer, 0, read);
}
return new String(output.toByteArray(), StandardCharsets.UTF_8);
}
}
private WebResourceResponse response(String mime, int status, String reason, Map<String,String> headers, InputStream in){
return new WebResourceResponse(mime, null, status, reason, headers, in);
}
private File override(String name){ return resourceOverrides.get(name.toLowerCase(Locale.ROOT)); }
private InputStream resource(String name) throws IOException { File overlay = override(name); return overlay != null ? new FileInputStream(overlay) : gameAssets.open(name); }
private long resourceSize(String name) throws IOException { File overlay = override(name); return overlay != null ? overlay.length() : gameAssets.item(name).size; }
// Serves game files from the APK or the overlay, honouring a single byte range.
private WebResourceResponse asset(Uri uri, Map<String,String> requestHeaders){
try {
if(WebVideoPoster.matches(uri.toString())) return response("image/png", 200, "OK", WebVideoPoster.headers(ORIGIN), new ByteArrayInputStream(WebVideoPoster.bytes()));
String origin = uri.getScheme()+"://"+uri.getAuthority();
if(!ORIGIN.equals(origin) || !uri.getPath().startsWith("/game/")) throw new IOException("禁止外部请求");
String requested = uri.getPath().substring(6);
String name = paths.get(requested.toLowerCase(Locale.ROOT));
if(name == null) throw new FileNotFoundException(requested);
long size = resourceSize(name);
String mime = URLConnection.guessContentTypeFromName(name); String lower = name.toLowerCase(Locale.ROOT);
if(lower.endsWith(".js")) mime = "application/javascript"; else if(lower.endsWith(".wasm")) mime = "application/wasm";
else if(lower.endsWith(".json")) mime = "application/json"; else if(lower.endsWith(".ogg")) mime = "audio/ogg";
else if(lower.endsWith(".m4a")) mime = "audio/mp4"; else if(lower.endsWith(".otf")) mime = "font/otf";
else if(lower.endsWith(".ttf")) mime = "font/ttf"; else if(lower.endsWith(".webm")) mime = "video/webm";
else if(lower.endsWith(".mp4") || lower.endsWith(".m4v")) mime = "video/mp4"; else if(lower.endsWith(".ogv")) mime = "video/ogg";
if(mime == null) mime = "application/octet-stream";
Map<String,String> headers = new HashMap<>();
headers.put("Access-Control-Allow-Origin", ORIGIN); headers.put("Cache-Control", "no-store"); headers.put("Accept-Ranges", "bytes");
long start = 0, end = size - 1; boolean partial = false, openEnded = false; String range = null;
for(Map.Entry<String,String> h : requestHeaders.entrySet()) if(h.getKey().equalsIgnoreCase("Range")) range = h.getValue();
if(range != null && range.matches("bytes=\\d*-\\d*")){
String[] bounds = range.substring(6).split("-", -1);
if(bounds[0].isEmpty()) start = Math.max(0, size - Long.parseLong(bounds[1])); else { openEnded = true; start = Long.parseLong(bounds[0]); if(!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1])); }
if(start > end || start >= size){ headers.put("Content-Range", "bytes */" + size); return response(mime, 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0])); }
partial = true; headers.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
}
long count = Math.max(0, end - start + 1); headers.put("Content-Length", Long.toString(count));
return response(mime, partial ? 206 : 200, partial ? "Partial Content" : "OK", headers,
new WebAssetRangeStream(resource(name), start, count, partial && openEnded));
} catch(Exception e){
synchronized(assetFailures){
String url = uri.toString(); if(url.length() > 2048) url = url.substring(0, 2048);
if(assetFailures.size() < 80 || assetFailures.containsKey(url))
assetFailures.put(url, e.getClass().getSimpleName() + ": " + String.valueOf(e.getMessage()).substring(0, Math.min(2048, String.valueOf(e.getMessage()).length())));
}
Log.w("VXWEB", "Asset unavailable: " + uri, e);
return response("text/plain", 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
}
}
private void startGame(){
frame.removeAllViews(); web = new WebView(this); web.setBackgroundColor(Color.BLACK);
WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMediaPlaybackRequiresUserGesture(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
web.addJavascriptInterface(new Bridge(), "VxForge");
web.setWebViewClient(new WebViewClient(){
@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
return asset(request.getUrl(), request.getRequestHeaders());
}
@Override public boolean shouldOverrideUrlLoading(WebView view, String url){ return !url.startsWith(ORIGIN + "/game/"); }
@Override public void onPageFinished(WebView view, String url){ full(); }
});
web.setWebChromeClient(new WebChromeClient(){
@Override public Bitmap getDefaultVideoPoster(){
if(defaultVideoPoster == null) defaultVideoPoster = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
return defaultVideoPoster;
}
@Override public boolean onConsoleMessage(ConsoleMessage m){
Log.i("VXWEB", m.message() + " @ " + m.sourceId() + ":" + m.lineNumber());
if(m.messageLevel()==ConsoleMessage.MessageLevel.ERROR) showError(m.message());
return true;
}
});
frame.addView(web, new FrameLayout.LayoutParams(-1,-1)); addControls(); web.requestFocus();
web.loadUrl(ORIGIN + "/game/index.html?v=" + contentVersion);
}
private void showError(String message){
Log.e("VXWEB", message);
runOnUiThread(() -> {
if(destroyed || errorShown) return;
errorShown = true;
boolean videoFailure = message.startsWith("\u89c6\u9891\u65e0\u6cd5\u52a0\u8f7d\uff1a");
AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(videoFailure ? "\u89c6\u9891\u64ad\u653e\u5931\u8d25" : "\u8fd0\u884c\u63d0\u793a")
.setMessage(!videoFailure ? message + "\n\n若提示语法、WebGL 或 WebAssembly 不支持，请更新 Android System WebView。自定义桌面插件可能需要单独适配。" : message)
.setPositiveButton("关闭提示", (x, y) -> full());
if(videoFailure) dialog.setNeutralButton("\u91cd\u8bd5\u64ad\u653e", (x, y) -> {
errorShown = false;
if(web != null) web.evaluateJavascript("window.VxForgeRetryVideo&&window.VxForgeRetryVideo()", null);
full();
});
dialog.show();
});
}
private void nativeMovieEvent(String token, String event, String detail){
Log.i("VXWEB", "NATIVE_MOVIE " + event + " token=" + token + " " + detail);
js("window.VxForgeNativeVideoEvent&&window.VxForgeNativeVideoEvent(" + JSONObject.quote(token) + "," + JSONObject.quote(event) + "," + JSONObject.quote(detail) + ")");
}
private void closeNativeMovie(){
nativeMovieToken = null;
nativeMoviePrepared = false;
nativeMovieStarted = false;
if(nativeVideo != null){
nativeVideo.setOnPreparedListener(null);
nativeVideo.setOnCompletionListener(null);
nativeVideo.setOnErrorListener(null);
nativeVideo.release(); nativeVideo = null;
}
if(nativeMovieSurface != null){ nativeMovieSurface.release(); nativeMovieSurface = null; }
if(nativeMovieLayer != null){ frame.removeView(nativeMovieLayer); nativeMovieLayer = null; }
nativeMovieTexture = null;
if(temporaryMovie != null){ temporaryMovie.delete(); temporaryMovie = null; }
if(web != null) web.requestFocus();
}
// Stored APK entries are played in place; compressed ones are copied to a temporary cache file.
private MovieSource movieSource(String name) throws IOException {
File overlay = override(name);
if(overlay != null) return new MovieSource(overlay, 0, overlay.length(), false);
ApkGameAssets.Item item = gameAssets.item(name);
if(item.method == ZipEntry.STORED) return new MovieSource(gameAssets.file(), item.offset, item.size, false);
File copy = File.createTempFile("game-movie-", ".media", getCacheDir());
boolean finished = false;
try(InputStream input = gameAssets.open(name); FileOutputStream output = new FileOutputStream(copy)){
byte[] buffer = new byte[262144]; long copied = 0; int read;
while((read = input.read(buffer)) != -1){
copied += read;
if(copied > item.size) throw new IOException("视频资源大小不符");
output.write(buffer, 0, read);
}
if(copied != item.size) throw new IOException("视频资源不完整");
finished = true;
return new MovieSource(copy, 0, item.size, true);
} finally {
if(!finished) copy.delete();
}
}
private void resumeNativeMovie(){
if(nativeVideo != null && nativeMoviePrepared && resumed && nativeMovieSurface != null && !nativeMovieStarted){
nativeVideo.start();
nativeMovieStarted = true;
}
}
private void pauseNativeMovie(){
if(nativeVideo != null && nativeMovieStarted){ nativeVideo.pause(); nativeMovieStarted = false; }
}
private void fitNativeMovie(){
if(nativeMovieTexture == null || nativeVideo == null || !nativeMoviePrepared) return;
int viewWidth = nativeMovieTexture.getWidth(), viewHeight = nativeMovieTexture.getHeight();
int videoWidth = nativeVideo.getVideoWidth(), videoHeight = nativeVideo.getVideoHeight();
if(viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
float scale = Math.min((float)viewWidth / videoWidth, (float)viewHeight / videoHeight);
Matrix matrix = new Matrix();
matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
nativeMovieTexture.setTransform(matrix);
}
private void startNativeMovie(MovieSource source, String token, float sourceVolume){
if(destroyed || (token.equals(nativeMovieToken) && nativeVideo != null)){ if(source.temporary) source.file.delete(); return; }
closeNativeMovie();
nativeMovieToken = token; temporaryMovie = source.temporary ? source.file : null;
nativeMovieLayer = new FrameLayout(this); nativeMovieLayer.setBackgroundColor(Color.BLACK);
TextureView textureView = new TextureView(this); nativeMovieTexture = textureView;
MediaPlayer player = new MediaPlayer(); nativeVideo = player;
nativeMovieLayer.addView(textureView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height){
if(!token.equals(nativeMovieToken)) return;
nativeMovieSurface = new Surface(surface); player.setSurface(nativeMovieSurface); fitNativeMovie(); resumeNativeMovie();
}
@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height){ fitNativeMovie(); }
@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){
if(token.equals(nativeMovieToken)){ pauseNativeMovie(); player.setSurface(null); if(nativeMovieSurface != null){ nativeMovieSurface.release(); nativeMovieSurface = null; } }
return true;
}
@Override public void onSurfaceTextureUpdated(SurfaceTexture surface){}
});
player.setOnPreparedListener(mediaPlayer -> {
if(!token.equals(nativeMovieToken)) return;
nativeMoviePrepared = true; mediaPlayer.setLooping(false); mediaPlayer.setVolume(sourceVolume, sourceVolume); fitNativeMovie();
nativeMovieEvent(token, "prepared", mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight() + " duration=" + mediaPlayer.getDuration());
resumeNativeMovie();
});
player.setOnCompletionListener(mediaPlayer -> {
if(!token.equals(nativeMovieToken)) return;
String detail = "position=" + mediaPlayer.getCurrentPosition() + " duration=" + mediaPlayer.getDuration();
closeNativeMovie(); nativeMovieEvent(token, "ended", detail);
});
player.setOnErrorListener((mediaPlayer, what, extra) -> {
if(token.equals(nativeMovieToken)){ closeNativeMovie(); nativeMovieEvent(token, "error", "MediaPlayer " + what + " / " + extra); }
return true;
});
try {
try(FileInputStream input = new FileInputStream(source.file)){
player.setDataSource(input.getFD(), source.offset, source.size);
}
player.prepareAsync();
} catch(Exception e){
closeNativeMovie(); nativeMovieEvent(token, "error", e.toString()); return;
}
int insertAt = controls == null ? frame.getChildCount() : frame.indexOfChild(controls);
frame.addView(nativeMovieLayer, insertAt, new FrameLayout.LayoutParams(-1, -1)); full();
}
private static final class MovieSource {
final File file; final long offset, size; final boolean temporary;
MovieSource(File file, long offset, long size, boolean temporary){ this.file = file; this.offset = offset; this.size = size; this.temporary = temporary; }
}
private void js(String code){ if(web != null) web.evaluateJavascript(code, null); }
private void key(int code, boolean down){ if(down ? held.add(code) : held.remove(code)) js("window.VxForgeKey&&VxForgeKey(" + code + "," + down + ")"); }
private void cancelKey(int code){ if(held.remove(code)) js("window.VxForgeKey&&VxForgeKey(" + code + ",false,true)"); }
private void releaseControls(){
if(directionPad != null) directionPad.release();
if(qteControls != null) qteControls.release();
for(Integer code : new ArrayList<>(held)) cancelKey(code);
}
private TextView button(String text, int code, int w, int h){
TextView b = new TextView(this); b.setText(text); b.setTextColor(Color.WHITE); b.setTextSize(14); b.setGravity(Gravity.CENTER); b.setTypeface(null, Typeface.BOLD); b.setFocusable(false); b.setClickable(true); b.setContentDescription(text);
GradientDrawable d = new GradientDrawable(); d.setColor(Color.argb(165, 30, 32, 34)); d.setStroke(dp(1), 0xffe4e4e3); d.setCornerRadius(dp(w == h ? 100 : 24)); b.setBackground(d);
if(code > 0) b.setOnTouchListener((v, e) -> {
switch(e.getActionMasked()){
case MotionEvent.ACTION_DOWN: key(code, true); v.setAlpha(.65f); return true;
case MotionEvent.ACTION_UP: key(code, false); v.setAlpha(1); return true;
case MotionEvent.ACTION_CANCEL: cancelKey(code); v.setAlpha(1); return true;
}
return true;
});
return b;
}
private void place(View v, int w, int h, int gravity, int horizontalMargin, int verticalMargin){
FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(w), dp(h), gravity);
if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) p.rightMargin = dp(horizontalMargin); else p.leftMargin = dp(horizontalMargin);
if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) p.bottomMargin = dp(verticalMargin); else p.topMargin = dp(verticalMargin);
controls.addView(v, p);
}
private void action(String text, int w, int h, int horizontalMargin, int verticalMargin, Runnable click){
TextView t = button(text, 0, w, h); place(t, w, h, Gravity.RIGHT|Gravity.TOP, horizontalMargin, verticalMargin); t.setOnClickListener(v -> click.run());
}
private void openSave(){ js("if(window.SceneManager&&window.Scene_Save&&window.$gameSystem&&$gameSystem.isSaveEnabled()){SceneManager.push(Scene_Save);}"); }
// Key codes are DOM keyCode values forwarded to the page.
private void addControls(){
controls = new FrameLayout(this); frame.addView(controls, new FrameLayout.LayoutParams(-1,-1)); controls.setMotionEventSplittingEnabled(true);
int dpadSize = Math.max(128, Math.min(200, Math.round(getResources().getConfiguration().screenHeightDp * .58f)));
directionPad = new RoundDirectionalPad(this, 65, 37, 39, 38, 40, controlKeys);
place(directionPad, dpadSize, dpadSize, Gravity.LEFT|Gravity.BOTTOM, 16, 16);
place(button("Shift", 16, 64, 48), 64, 48, Gravity.RIGHT|Gravity.BOTTOM, 104, 104);
place(button("确定", 13, 76, 76), 76, 76, Gravity.RIGHT|Gravity.BOTTOM, 16, 16);
place(button("ESC", 27, 64, 64), 64, 64, Gravity.RIGHT|Gravity.BOTTOM, 104, 28);
TextView speed = button("1× 速度", 0, 82, 36); place(speed, 82, 36, Gravity.RIGHT|Gravity.TOP, 12, 8);
speed.setOnClickListener(v -> web.evaluateJavascript("window.VxForgeSpeed?VxForgeSpeed():1", s -> speed.setText("×" + s)));
action("存档", 60, 36, 12, 52, this::openSave);
action("更多按键", 80, 36, 84, 52, () -> { extras = !extras; extraKeys.setVisibility(extras ? View.VISIBLE : View.GONE); if(!extras) releaseControls(); });
action("设置 / 备份", 100, 36, 106, 8, this::menu);
action("QTE 模式", 80, 36, 176, 52, () -> setQteMode(true));
addExtraKeys();
}
private void setQteMode(boolean enabled){
if(enabled == qteMode) return;
releaseControls();
qteMode = enabled;
if(enabled){
normalControlVisibility.clear();
for(int i = 0; i < controls.getChildCount(); ++i){
View child = controls.getChildAt(i); normalControlVisibility.put(child, child.getVisibility()); child.setVisibility(View.GONE);
}
js("window.TouchInput&&TouchInput.clear()");
qteControls = new QteControls(this, 65, 37, 39, 38, 40, 13, 27, 16, controlKeys, () -> setQteMode(false));
controls.addView(qteControls, new FrameLayout.LayoutParams(-1, -1));
} else {
controls.removeView(qteControls); qteControls = null;
for(Map.Entry<View, Integer> entry : normalControlVisibility.entrySet()) entry.getKey().setVisibility(entry.getValue());
normalControlVisibility.clear();
}
}
private void addExtraKeys(){
LinearLayout row = new LinearLayout(this);
String[] labels = {"Z","空格","A","S","D","Q","W","Ctrl","Alt"}; int[] codes = {90,32,65,83,68,81,87,17,18};
for(int i = 0; i < labels.length; ++i){ LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(42), dp(38)); p.setMargins(dp(2),dp(2),dp(2),dp(2)); row.addView(button(labels[i], codes[i], 42, 38), p); }
HorizontalScrollView s = new HorizontalScrollView(this); s.addView(row); extraKeys = s; place(s, 260, 44, Gravity.RIGHT|Gravity.TOP, 12, 96); s.setVisibility(View.GONE);
}
private void menu(){
releaseControls();
new AlertDialog.Builder(this).setTitle("游戏工具").setItems(new String[]{
"打开游戏存档界面","导出存档 ZIP","导入存档 ZIP","显示／隐藏按键","汉化与文本","导出运行排查记录"
}, (dialog, which) -> {
if(which == 0) openSave();
if(which == 1) startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, getPackageName()+"-saves.zip"), 31);
if(which == 2) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
.addCategory(Intent.CATEGORY_OPENABLE), 32);
if(which == 4) translation.menu();
if(which == 5) exportDiagnostics();
if(which == 3){
// Top-right tool buttons always stay visible.
releaseControls(); boolean show = directionPad.getVisibility() != View.VISIBLE;
for(int i = 0; i < controls.getChildCount(); ++i){
View child = controls.getChildAt(i);
if(child == extraKeys) child.setVisibility(show && extras ? View.VISIBLE : View.GONE);
else if(((FrameLayout.LayoutParams)child.getLayoutParams()).gravity != (Gravity.RIGHT|Gravity.TOP)) child.setVisibility(show?View.VISIBLE:View.GONE);
}
}
full();
}).setNegativeButton("返回游戏", (x,y)->full()).show();
}
private void exportDiagnostics(){
if(web == null) return;
web.evaluateJavascript("JSON.stringify(window.VxForgeDiagnosticReport?window.VxForgeDiagnosticReport():window.VxForgeDiagnostics||{})", result -> {
try {
Object decoded = new JSONTokener(result).nextValue();
JSONObject report = new JSONObject().put("format", 1)
.put("package", getPackageName()).put("contentVersion", contentVersion)
.put("android", Build.VERSION.RELEASE).put("device", Build.MANUFACTURER + " " + Build.MODEL)
.put("webView", web.getSettings().getUserAgentString()).put("runtime", new JSONObject(decoded instanceof String ? (String)decoded : "{}"));
JSONObject failures = new JSONObject();
synchronized(assetFailures){ for(Map.Entry<String,String> entry : assetFailures.entrySet()) failures.put(entry.getKey(), entry.getValue()); }
pendingDiagnostics = report.put("assetFailures", failures).toString(2);
startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "GamePacker-runtime-diagnostics.json"), 33);
} catch(Exception error){
Toast.makeText(this, "无法导出排查记录：" + error.getMessage(), Toast.LENGTH_LONG).show();
}
});
}
@Override protected void onActivityResult(int request, int result, Intent data){
super.onActivityResult(request, result, data);
if(translation != null && translation.result(request, result, data)) return;
if(result != RESULT_OK || data == null || data.getData() == null) return;
Uri uri = data.getData(); final String diagnostics = pendingDiagnostics;
new Thread(() -> {
try {
if(request == 31) exportSaves(uri);
else if(request == 32) importSaves(uri);
else if(request == 33){
if(diagnostics == null) throw new IOException("请重新导出排查记录");
try(OutputStream output = getContentResolver().openOutputStream(uri)){ output.write(diagnostics.getBytes(StandardCharsets.UTF_8)); }
if(pendingDiagnostics == diagnostics) pendingDiagnostics = null;
}
else return;
runOnUiThread(() -> {
Toast.makeText(this, request == 33 ? "排查记录已导出" : request == 31 ? "存档已导出" : "存档已导入，请回到标题界面读档", Toast.LENGTH_LONG).show();
full();
});
} catch(Exception e){
runOnUiThread(() -> new AlertDialog.Builder(this).setMessage((request == 33 ? "导出排查记录" : "存档操作") + "未完成：" + e.getMessage()).setPositiveButton("知道了", null).show());
}
}, "VXWEB-Export").start();
}
private void exportSaves(Uri uri) throws Exception {
synchronized(saveLock){
try(ZipOutputStream zip = new ZipOutputStream(getContentResolver().openOutputStream(uri))){
zip.putNextEntry(new ZipEntry("vxforge-web-saves.json"));
zip.write(new JSONObject().put("format", 1).put("package", getPackageName()).toString().getBytes(StandardCharsets.UTF_8));
zip.closeEntry();
File[] entries = saves.listFiles();
if(entries != null) for(File file : entries) if(file.isFile() && file.getName().matches("(?:mv_|mz_)[A-Za-z0-9_.-]{1,100}\\.save")){
zip.putNextEntry(new ZipEntry(file.getName().substring(0, file.getName().length() - 5)));
try(InputStream input = new AtomicFile(file).openRead()){
byte[] buffer = new byte[65536]; int read;
while((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
}
zip.closeEntry();
}
}
}
}
// Unpacks to a scratch directory first, then backs up and replaces each save under the lock.
private void importSaves(Uri uri) throws Exception {
Map<String, File> pending = new LinkedHashMap<>();
JSONObject manifest = null;
File directory = new File(getCacheDir(), "save-import-" + UUID.randomUUID());
if(!directory.mkdir()) throw new IOException("无法准备存档导入目录");
long total = 0;
try {
try(ZipInputStream input = new ZipInputStream(getContentResolver().openInputStream(uri))){
ZipEntry entry;
while((entry = input.getNextEntry()) != null){
if(entry.isDirectory()) continue;
String name = entry.getName();
if(pending.size() >= 512 || pending.containsKey(name)) throw new IOException("存档条目过多或重复");
boolean meta = name.equals("vxforge-web-saves.json");
if(!meta) new Bridge().file(name);
File temp = new File(directory, meta ? "manifest" : Integer.toString(pending.size()));
long individual = 0;
try(FileOutputStream output = new FileOutputStream(temp)){
byte[] buffer = new byte[65536]; int read;
while((read = input.read(buffer)) != -1){
individual += read; total += read;
if(individual > (meta ? 65536 : 32l * 1024 * 1024) || total > 128l * 1024 * 1024)
throw new IOException("存档 ZIP 过大");
output.write(buffer, 0, read);
}
}
if(meta){
if(manifest != null) throw new IOException("重复的存档清单");
manifest = new JSONObject(readText(new FileInputStream(temp), 65536));
} else pending.put(name, temp);
}
}
if(manifest == null || manifest.getInt("format") != 1 || !getPackageName().equals(manifest.getString("package")))
throw new IOException("这不是本游戏导出的存档 ZIP");
synchronized(saveLock){
File backup = new File(getFilesDir(), "web-saves-before-import/" + System.currentTimeMillis());
if(!backup.mkdirs()) throw new IOException("无法备份当前存档");
Bridge bridge = new Bridge();
for(Map.Entry<String, File> item : pending.entrySet()){
String oldText = bridge.readSave(item.getKey());
if(oldText != null) try(FileOutputStream output = new FileOutputStream(new File(backup, item.getKey()))){
output.write(oldText.getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
}
String text = bridge.writeSave(item.getKey(), readText(new FileInputStream(item.getValue()), 32 * 1024 * 1024));
if(!text.isEmpty()) throw new IOException(text);
}
}
} finally {
File[] entries = directory.listFiles();
if(entries != null) for(File item : entries) item.delete();
directory.delete();
}
}
@Override public void onBackPressed(){ js("window.VxForgeKey&&VxForgeKey(27,true);setTimeout(function(){window.VxForgeKey&&VxForgeKey(27,false);},80);"); }
@Override public void onWindowFocusChanged(boolean focused){
super.onWindowFocusChanged(focused);
windowFocused = focused;
if(focused && web != null){
web.requestFocus();
if(resumed) js("window.VxForgeMediaLifecycle&&VxForgeMediaLifecycle(true)");
} else if(!focused) releaseControls();
}
@Override protected void onPause(){
resumed = false; releaseControls();
if(nativeVideo != null && nativeMoviePrepared){
pauseNativeMovie();
Log.i("VXWEB", "NATIVE_MOVIE paused token=" + nativeMovieToken + " position=" + nativeVideo.getCurrentPosition());
}
if(web != null){
js("window.VxForgeMediaLifecycle&&VxForgeMediaLifecycle(false);window.Input&&Input.clear()");
web.onPause(); web.pauseTimers();
}
super.onPause();
}
@Override protected void onResume(){ super.onResume(); resumed = true; full(); if(web != null){ web.onResume(); web.resumeTimers(); web.requestFocus(); js("window.VxForgeMediaLifecycle&&VxForgeMediaLifecycle(true)"); }
if(nativeVideo != null && nativeMoviePrepared){ resumeNativeMovie(); Log.i("VXWEB", "NATIVE_MOVIE resumed token=" + nativeMovieToken + " position=" + nativeVideo.getCurrentPosition()); }
}
@Override protected void onDestroy(){
destroyed = true; closeNativeMovie(); try { PatchFiles.resources(game, null); } catch(IOException ignored) {}
if(web != null){ web.removeJavascriptInterface("VxForge"); web.destroy(); } super.onDestroy();
}
public final class Bridge {
private String originalTitle;
@JavascriptInterface public boolean playNativeVideo(String request, String token, double requestedVolume){
try {
if(request == null || token == null || !token.matches("[0-9]{1,16}") || request.indexOf('\\') >= 0
|| request.indexOf('\u0000') >= 0 || request.indexOf(':') >= 0 || request.startsWith("/"))
return false;
for(String segment : request.split("/", -1)) if(segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
String name = paths.get(request.toLowerCase(Locale.ROOT));
if(name == null || !name.toLowerCase(Locale.ROOT).matches("movies/.+\\.(?:mp4|m4v|webm|ogv)")) return false;
MovieSource source = movieSource(name);
final float volume = Double.isNaN(requestedVolume) ? 1f : (float)Math.max(0d, Math.min(1d, requestedVolume));
runOnUiThread(() -> {
if(destroyed){ if(source.temporary) source.file.delete(); }
else startNativeMovie(source, token, volume);
});
return true;
} catch(Exception error){
Log.w("VXWEB", "Native movie rejected", error); return false;
}
}
@JavascriptInterface public void stopNativeVideo(){ runOnUiThread(LauncherActivity.this::closeNativeMovie); }
@JavascriptInterface public void foreignText(){
try { PatchFiles.write(new File(game, ".vxforge-language.txt"), new byte[]{1}); } catch(IOException ignored) {}
}
@JavascriptInterface public boolean isActive(){ return resumed && windowFocused && !destroyed; }
@JavascriptInterface public boolean hasAsset(String name){
return name != null && paths.containsKey(name.replace('\\', '/').toLowerCase(Locale.ROOT));
}
// Read-only file system view over the game assets; errors are reported as errno-style codes.
@JavascriptInterface public String assetOperation(String kind, String name){
try {
if(name == null || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
|| name.indexOf('\u0000') >= 0 || name.startsWith("/")) throw new IOException("EACCES");
if(!name.isEmpty()) for(String segment : name.split("/", -1)) if(segment.isEmpty() || segment.equals(".") || segment.equals("..")) throw new IOException("EACCES");
String lower = name.toLowerCase(Locale.ROOT);
String exact = paths.get(lower);
boolean directory = exact == null && assetIndex.isDirectory(lower);
if(exact == null && !directory) throw new IOException("ENOENT");
Object value;
if(kind.equals("stat")){
File overlay = directory ? null : override(exact);
value = new JSONObject().put("kind", directory ? "directory" : "file")
.put("size", directory ? 0 : resourceSize(exact)).put("mtimeMs", overlay != null ? overlay.lastModified() : 0L);
} else if(kind.equals("list")){
if(!directory) throw new IOException("ENOTDIR");
JSONArray children = new JSONArray();
for(WebAssetIndex.Child child : assetIndex.children(lower))
children.put(new JSONObject().put("name", child.name).put("kind", child.directory ? "directory" : "file"));
value = children;
} else if(kind.equals("read")){
if(directory) throw new IOException("EISDIR");
if(resourceSize(exact) > 8l * 1024 * 1024) throw new IOException("EFBIG");
try(InputStream input = resource(exact); ByteArrayOutputStream output = new ByteArrayOutputStream()){
byte[] buffer = new byte[65536]; int read;
while((read = input.read(buffer)) != -1){
if(output.size() + read > 8 * 1024 * 1024) throw new IOException("EFBIG");
output.write(buffer, 0, read);
}
value = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
}
} else throw new IOException("ENOSYS");
return new JSONObject().put("ok", true).put("value", value).toString();
} catch(Exception error){
try { return new JSONObject().put("ok", false).put("code", error instanceof IOException ? error.getMessage() : "EIO").toString(); }
catch(JSONException impossible){ return "{\"ok\":false,\"code\":\"EIO\"}"; }
}
}
private File file(String name) throws IOException {
if(!name.matches("(?:mv_|mz_)[A-Za-z0-9_.-]{1,100}") || name.contains("..")) throw new IOException("存档名无效");
return new File(saves, name + ".save");
}
@JavascriptInterface public String saveGameIdentity(){ return getPackageName(); }
@JavascriptInterface public String originalGameTitle(){
if(originalTitle != null) return originalTitle;
try {
String name = paths.get("data/system.json");
if(name == null) return "";
File backup = new File(new File(game.getParentFile(), "translation-patches/backup/files"), name);
try(InputStream input = backup.isFile() ? new FileInputStream(backup) : gameAssets.open(name)){
return originalTitle = new JSONObject(readText(input, 4 * 1024 * 1024)).optString("gameTitle", "");
}
} catch(Exception error){ return ""; }
}
@JavascriptInterface public boolean hasSave(String name){
synchronized(saveLock){
try {
File target = file(name);
return target.isFile() || new File(target + ".bak").isFile();
} catch(IOException error){ return false; }
}
}
@JavascriptInterface public String readSave(String name){
synchronized(saveLock){
try(InputStream in = new AtomicFile(file(name)).openRead()) { return readText(in, 32 * 1024 * 1024); }
catch(IOException e){ return null; }
}
}
@JavascriptInterface public String writeSave(String name, String value){
synchronized(saveLock){
AtomicFile atomic = null; FileOutputStream out = null;
try {
byte[] data = value.getBytes(StandardCharsets.UTF_8); if(data.length > 32 * 1024 * 1024) throw new IOException("单个存档过大");
atomic = new AtomicFile(file(name)); out = atomic.startWrite(); out.write(data); atomic.finishWrite(out); return "";
} catch(Exception e){ if(atomic != null && out != null) atomic.failWrite(out); return "保存失败：" + e.getMessage(); }
}
}
@JavascriptInterface public String removeSave(String name){
synchronized(saveLock){
try { new AtomicFile(file(name)).delete(); return ""; }
catch(IOException e){ return e.getMessage(); }
}
}
@JavascriptInterface public void ready(String detail){ Log.i("VXWEB", "ADAPTER_READY " + detail); }
@JavascriptInterface public void reportError(String detail){ showError(detail); }
}
}
