/*
 * Writes debug messages to the Android log under one fixed tag, including a heap line showing heap
 * in use against the maximum heap.
 */
package jp.co.raldetia.ClipboxImageSearch.Util;

import android.util.Log;

public class Logger {
	private static final String TAG = "ClipboxImageSearch";
	
	//デバッグログ
	public static void d(String message) {
		Log.d(TAG, message);
	}
	
	//ヒープ使用量のログ
	public static void heap() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is total minus free. Both values are divided by 1024 with integer division, so
		// 5,000,000 bytes show as 4882KB.
		d("heap: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "KB / " + runtime.maxMemory() / 1024 + "KB");
	}
}
