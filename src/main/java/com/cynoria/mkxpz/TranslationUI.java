/*
 * Drives the in-game translation menu: a five-second polling loop offers the menu once, when a
 * language marker file appears in the game directory. The menu starts an import picker, an export
 * or a scheduled revert, and leaves all file-format work to PatchFiles. Export runs on a
 * background thread. Outside web mode it first writes a request file and waits for the game to
 * produce a status report, then builds a ZIP in the cache and asks the user where to save it. The
 * host activity must forward its activity results to result(), which handles both the import pick
 * and the export save. The working flag allows only one background job at a time.
 */
package com.cynoria.mkxpz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Thin UI shell that leaves exchange-format decisions to PatchFiles. */
public final class TranslationUI {
	/**
	 * Request codes for the two document pickers; result() returns false for any other code so the
	 * activity can handle it itself.
	 */
	private static final int IMPORT = 3201;
	private static final int EXPORT = 3202;
	private final Activity activity;
	private final boolean web;
	private final File game;
	/**
	 * True while an export or import thread runs; menu() and result() ignore new work until the
	 * thread's finally block clears it.
	 */
	private boolean working = false;
	/**
	 * Set from the menu choice (item 1 gives a table, item 2 gives JSON) and also saved to
	 * preferences, because result() for the save picker reads the format from there.
	 */
	private boolean tableExport = false;
	private String exportSummary = "";
	/**
	 * Held in a field so both the success path and the finally block of the export thread can
	 * dismiss it.
	 */
	private AlertDialog exportProgress;

	public TranslationUI(Activity activity, boolean web) {
		// The default game directory is "game" under the app's private files directory.
		this(activity, web, new File(activity.getFilesDir(), "game"));
	}

	public TranslationUI(Activity activity, boolean web, File game) {
		this.activity = activity;
		this.web = web;
		this.game = game;
		poll();
	}

	/**
	 * Re-posts itself every 5000 ms on the decor view until the activity is finishing or
	 * destroyed. The notice needs no job running, window focus, the marker file and an unset
	 * preference flag.
	 */
	private void poll() {
		activity.getWindow().getDecorView().postDelayed(() -> {
			if (activity.isFinishing() || activity.isDestroyed()) return;
			if (!working && activity.hasWindowFocus() &&
					new File(game, ".vxforge-language.txt").isFile() &&
					!activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("translation-notice", false)) {
				// The flag is saved before the dialog shows, so the notice appears at most once
				// even if the user just dismisses it.
				activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("translation-notice", true).apply();
				new AlertDialog.Builder(activity).setTitle("检测到可能未汉化的文本")
					.setMessage("这只是抽样判断。可以导入已有汉化，也可以先导出待翻译文本，翻译后导回字典。设置中随时可以打开此功能。")
					.setPositiveButton("汉化与文本", (d, w) -> menu())
					.setNegativeButton("继续游戏", null).show();
			}
			// Rescheduled whether or not the notice was shown, so the check keeps running for the
			// activity's lifetime.
			poll();
		}, 5000);
	}

	public void menu() {
		if (working) return;
		new AlertDialog.Builder(activity).setTitle("汉化与文本")
			.setItems(new String[] {"导入汉化 / 网站译文 / AI 译文",
				"导出给百度翻译等网站的 XLSX（ZIP，自动分份）",
				"导出给 AI 翻译的 JSON（ZIP，自动分份）",
				"撤销导入的汉化（重启生效）"}, (d, w) -> {
				// Item 0 explains the supported formats, then opens the system picker; the chosen
				// file comes back through result() with IMPORT.
				if (w == 0) {
					new AlertDialog.Builder(activity).setTitle("选择本游戏版本的汉化包")
						.setMessage("支持本工具导出的 XLSX 翻译表、JSON / CSV / .trans 文本字典和覆盖式资源 ZIP。保留表格 ID、隐藏原文索引和控制符占位标记；不执行 EXE 安装器。替换脚本或插件的补丁请在 Forge 打包前合并。导入后保存进度并重新打开游戏生效，可以撤销。")
						.setPositiveButton("选择文件", (d2, w2) -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
							.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT))
						.setNegativeButton("返回", null).show();
				} else if (w == 1 || w == 2) {
					// The format is fixed before catalog() starts so the worker thread and the
					// saved preference agree.
					tableExport = w == 1;
					catalog();
				} else {
					new AlertDialog.Builder(activity).setMessage("重启时恢复导入前的游戏资源。玩家存档保留。")
						.setPositiveButton("撤销汉化", (d2, w2) -> {
							try {
								// This only schedules the revert; the message tells the user it
								// takes effect after a restart.
								PatchFiles.removeAfterRestart(game);
								message("已安排撤销，保存进度后重新打开游戏即可。 ");
							} catch (Exception e) {
								message(e.getMessage());
							}
						}).setNegativeButton("返回", null).show();
				}
			}).setNegativeButton("返回游戏", null).show();
	}

	private void message(String text) {
		if (!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle("汉化与文本").setMessage(text)
			.setPositiveButton("知道了", null).show();
	}

	/**
	 * Runs on the UI thread once the saved ZIP has been verified. The file name falls back to the
	 * package-based default if the provider query fails or returns no row.
	 */
	private void exported(Uri uri, boolean table) {
		if (activity.isFinishing()) return;
		String name = activity.getPackageName() + "_待翻译文本.zip";
		try (Cursor c = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst()) name = c.getString(0);
		} catch (Exception ignored) {}
		// The saved summary is preferred because it survives a new TranslationUI instance; the
		// field is only the fallback.
		String summary = activity.getPreferences(Activity.MODE_PRIVATE).getString("translation-export-summary", exportSummary);
		String workflow = table ? "① 解压 ZIP，把每一份 XLSX 交给百度翻译等文档翻译网站。\n② 保留 ID、隐藏原文索引和 ⟦VX…⟧ 标记。"
			: "① 解压 ZIP，把每一份 JSON 交给 AI，按文件内说明翻译。\n② 只填写译文值，保留全部原文键、校验值和控制符。";
		new AlertDialog.Builder(activity).setTitle("文件已保存并核对 · " + (table ? "网站翻译用表格" : "AI 翻译用文本"))
			.setMessage(name + "\n\n" + summary + "\n\n" + workflow +
				"\n③ 仅翻译一份会遗漏其它文本。译完可放回原导出 ZIP，直接返回游戏 → 汉化与文本 → 导入；说明和报告自动跳过，有效译文冲突会提示。\n\n" +
				"存在未解析项时，请先看提取报告。导回后保存进度并完全退出、重新打开游戏生效。")
			.setPositiveButton("知道了", null).setNeutralButton("分享导出的文件", (d, w) -> {
				try {
					// Shares the saved document's URI with read permission granted, so the
					// receiving app can open it.
					Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
						.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivity(Intent.createChooser(send, "选择接收文本文件的应用"));
				} catch (Exception e) {
					message("未能打开分享，请到保存位置手动选择文件。 ");
				}
			}).show();
	}

	private void catalog() {
		working = true;
		LinearLayout panel = new LinearLayout(activity);
		panel.setPadding(36, 24, 36, 24);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(new ProgressBar(activity));
		TextView note = new TextView(activity);
		note.setText("正在提取数据库、界面词汇和已显示的剧情文本，请稍候。\n\n" +
				"完成后保存 ZIP，解压并逐份翻译，提取条数和未解析项会写入报告。\n" +
				(tableExport ? "内含 XLSX，交给百度翻译等文档翻译网站。" : "内含 JSON，交给支持文件的 AI。"));
		note.setTextSize(17);
		panel.addView(note);
		exportProgress = new AlertDialog.Builder(activity).setTitle("正在准备待翻译文件")
			.setView(panel).setCancelable(false).create();
		// Not focusable, so the progress dialog does not take input focus from the game window
		// underneath.
		exportProgress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		exportProgress.show();
		new Thread(() -> {
			try {
				// In non-web mode the running game does the extraction. The old report is deleted
				// so a stale one cannot end the wait. The report is then polled every 250 ms,
				// giving up after 180000 ms or when the activity finishes.
				if (!web) {
					long started = System.currentTimeMillis();
					File report = new File(game, ".vxforge-texts-status.txt");
					report.delete();
					PatchFiles.write(new File(game, ".vxforge-export-request"), new byte[] {1});
					while (!report.isFile()) {
						if (activity.isFinishing() || System.currentTimeMillis() - started > 180_000)
							throw new IOException("游戏暂时没有响应文本提取，请回到可正常操作的画面再试");
						Thread.sleep(250);
					}
					String status = PatchFiles.text(new FileInputStream(report), 65536);
					// If the status begins with the "export incomplete" prefix, or the TSV is
					// missing, the status text itself becomes the error shown to the user.
					if (status.startsWith("导出未完成") || !new File(game, ".vxforge-texts.tsv").isFile())
						throw new IOException(status);
				}
				File bundle = new File(activity.getCacheDir(), "translation-export.zip");
				exportSummary = PatchFiles.exportBundle(game, bundle, web, tableExport);
				activity.getPreferences(Activity.MODE_PRIVATE).edit()
					.putBoolean("translation-table-export", tableExport)
					.putString("translation-export-summary", exportSummary).apply();
				activity.runOnUiThread(() -> {
					if (exportProgress != null) exportProgress.dismiss();
					// The save picker's answer arrives later in result() with EXPORT, which copies
					// the cached bundle built above.
					activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
						.setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE)
						.putExtra(Intent.EXTRA_TITLE, activity.getPackageName() + "_待翻译文本.zip"), EXPORT);
				});
			} catch (Exception e) {
				activity.runOnUiThread(() -> message("文本导出未完成：" + e.getMessage()));
			} finally {
				// Cleared on every path, and before the save picker returns, so result() is not
				// blocked by this export.
				working = false;
				activity.runOnUiThread(() -> {
					if (exportProgress != null) exportProgress.dismiss();
				});
			}
		}, "Forge-TextExport").start();
	}

	/**
	 * Returns true for both request codes, even when cancelled or dropped, so the caller knows the
	 * result was consumed.
	 */
	public boolean result(int request, int result, Intent data) {
		if (request != IMPORT && request != EXPORT) return false;
		if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
			if (request == EXPORT) message("已取消保存，没有导出新文件。可以从“汉化与文本”重新选择导出。 ");
			return true;
		}
		// A result that arrives while another job runs is consumed but discarded.
		if (working) return true;
		working = true;
		new Thread(() -> {
			// A unique staging directory per run; the finally block erases it whether staging
			// succeeded or not.
			File stage = new File(activity.getCacheDir(), "translation-import-" + UUID.randomUUID());
			try {
				if (request == IMPORT) {
					// The default scripts path is replaced by a Scripts= line from Game.ini if one
					// is found, with backslashes turned into slashes. For example,
					// "Data\Scripts.rxdata" becomes "Data/Scripts.rxdata".
					String scripts = "Data/Scripts.rvdata";
					File settings = new File(game, "Game.ini");
					if (settings.isFile()) {
						String text = PatchFiles.text(new FileInputStream(settings), 1 << 20);
						Matcher match = Pattern
							.compile("(?im)^Scripts\\s*=\\s*(.+)$").matcher(text);
						if (match.find()) scripts = match.group(1).trim().replace('\\', '/');
					}
					InputStream input = activity.getContentResolver().openInputStream(data.getData());
					if (input == null) throw new IOException("无法读取汉化文件");
					PatchFiles.stage(input, stage, web, false, scripts);
					int count = PatchFiles.files(stage).size();
					PatchFiles.queue(stage, game);
					activity.runOnUiThread(() -> message("已校验并保存汉化资源 " + count +
						" 个。请先保存当前进度，再完全退出并重新打开游戏生效。设置中可以撤销。"));
				} else {
					boolean table = activity.getPreferences(Activity.MODE_PRIVATE)
						.getBoolean("translation-table-export", false);
					File bundle = new File(activity.getCacheDir(), "translation-export.zip");
					try (InputStream in = new FileInputStream(bundle);
							OutputStream out = activity.getContentResolver().openOutputStream(data.getData(), "wt")) {
						if (out == null) throw new IOException("无法打开文本输出位置");
						byte[] buffer = new byte[65536];
						for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
					}
					// Reads the saved document back and compares its hash with the cached bundle,
					// so a provider that changed or cut the file is reported as a failure.
					if (!PatchFiles.streamHash(new FileInputStream(bundle)).equals(
							PatchFiles.streamHash(activity.getContentResolver().openInputStream(data.getData()))))
						throw new IOException("保存文件回读核对不一致，请更换保存位置重试");
					activity.runOnUiThread(() -> exported(data.getData(), table));
				}
			} catch (Exception e) {
				activity.runOnUiThread(() -> message("汉化操作未完成：" + e.getMessage()));
			} finally {
				try {
					PatchFiles.erase(stage);
				} catch (IOException ignored) {}
				working = false;
			}
		}, "Forge-Translation").start();
		return true;
	}
}
