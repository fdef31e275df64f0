/*
 * Keeps the search history as one string in the default preferences. Keywords run newest first,
 * and each one is followed by the "#&@@&#" delimiter. setHistoryData moves a repeated keyword to
 * the front and caps the list length.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.regex.Pattern;

import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

public class HistoryDataManager {
	
	//Historyの取得
	public static String getHistoryData(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("key_search_history", new String());
	}
	
	//Historyの保存
	public static void setHistoryData(Context context, String keyword) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// When the history preference is switched off, nothing is recorded; the preference counts
		// as on if it was never set.
		if(sharedPreferences.getBoolean("key_preference_search_history", true) == false) {
			return;
		}
		
		String values = sharedPreferences.getString("key_search_history", new String());
		
		String[] ary = values.split("#&@@&#", -1);
		
		// If the keyword is already the newest entry, the history stays as it is.
		if(values.startsWith(keyword + "#&@@&#")) {
			return;
		}
		else {
			// Every entry ends with the delimiter, so the split adds one empty element at the end.
			// A length of 30 therefore means 29 keywords, and ary[length−2] is the oldest one,
			// which gets dropped.
			if(ary.length >= 30) {
				String lastValue = ary[ary.length - 2];
				values = MyUtil.replaceLast(values, lastValue + "#&@@&#", new String());
			}
			
			// Any earlier copy of the keyword is cut out of the middle, so it appears only once
			// after being put in front.
			values = values.replaceAll(Pattern.quote("#&@@&#" + keyword + "#&@@&#"), "#&@@&#");
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The keyword is put in front of the rest, so an empty history "" becomes "keyword#&@@&#".
		editor.putString("key_search_history", keyword + "#&@@&#" + values);
		editor.commit();
	}
	
	//Historyの削除
	public static void deleteHistoryData(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("key_search_history");
		editor.commit();
	}
}
