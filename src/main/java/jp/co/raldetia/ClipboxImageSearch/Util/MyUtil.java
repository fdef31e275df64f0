/*
 * Static helpers shared across the app: a network check, the home directory path, download
 * queuing, file-name and extension string handling, and the app's version name.
 */
package jp.co.raldetia.ClipboxImageSearch.Util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class MyUtil {
	//ファイル名に使えない文字とその全角文字
	private static final String HAN_CODES = "\\/:*?\"<>|";
	private static final String ZEN_CODES = "＼／：＊？＂＜＞｜";
	
	//オンラインかどうか
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no active network this gives false rather than an exception.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	//アプリのホームディレクトリ
	public static String getRootPath() {
		// A dot-prefixed folder at the top of external storage; the path is rebuilt on each call.
		return Environment.getExternalStorageDirectory().getPath() + File.separator + ".ClipboxImageSearch";
	}
	
	//ダウンロード開始 (外部ストレージ/subPath/fileName)
	public static void downloadStart(Context context, String url, String fileName, String subPath) {
		// subPath is relative to external storage itself, not to the home folder. Characters not
		// allowed in file names are made full-width, so 'a:b?.jpg' is saved as 'a：b？.jpg'.
		File file = new File(Environment.getExternalStorageDirectory(), subPath + File.separator + toZenFileName(fileName));
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationUri(Uri.fromFile(file));
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The system DownloadManager runs the download; the id returned by enqueue is not kept.
		downloadManager.enqueue(request);
	}
	
	//拡張子 (なければ空文字)
	public static String getExtension(String name) {
		int index = name.lastIndexOf('.');
		// Takes the text after the last dot: 'a.b.PNG' gives 'PNG', '.nomedia' gives 'nomedia',
		// and 'photo' gives an empty string.
		return index < 0 ? "" : name.substring(index + 1);
	}
	
	//最後に現れる文字列を置換
	public static String replaceLast(String text, String target, String replacement) {
		int index = text.lastIndexOf(target);
		if (index < 0) {
			return text;
		}
		// For example, replaceLast('a.b.c', '.', '_') gives 'a.b_c'; text that lacks target comes
		// back unchanged.
		return text.substring(0, index) + replacement + text.substring(index + target.length());
	}
	
	//ファイル名に使えない文字を全角に
	public static String toZenFileName(String name) {
		return replaceChars(name, HAN_CODES, ZEN_CODES);
	}
	
	//全角にした文字を半角に戻す
	public static String toHanCode(String name) {
		// Reverses toZenFileName; a name that already held full-width characters from this set has
		// them made half-width too.
		return replaceChars(name, ZEN_CODES, HAN_CODES);
	}
	
	private static String replaceChars(String text, String from, String to) {
		for (int i = 0; i < from.length(); i++) {
			text = text.replace(from.charAt(i), to.charAt(i));
		}
		return text;
	}
	
	//バージョン名
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
