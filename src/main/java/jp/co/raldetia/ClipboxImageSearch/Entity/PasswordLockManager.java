/*
 * Stores the app password and a lock flag in the default preferences under two keys. The password
 * methods read, write and remove one string, and the lock methods read or set one boolean. Every
 * write uses commit, so it is saved before the call returns.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PasswordLockManager {
	
	//Passwordの取得
	public static String getPassword(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no password is saved, including after deletePassword.
		return sharedPreferences.getString("key_my_password", new String());
	}
	
	//Passwordの保存
	public static void setPassword(Context context, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The value is stored exactly as passed in.
		editor.putString("key_my_password", value);
		editor.commit();
	}
	
	//Passwordの削除
	public static void deletePassword(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("key_my_password");
		editor.commit();
	}
	
	//Lockの取得
	public static boolean isLocked(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag defaults to true, so the app counts as locked until unlock has been called at
		// least once.
		return sharedPreferences.getBoolean("key_is_locked", true);
	}
	
	//Lockの保存
	public static void lock(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("key_is_locked", true);
		editor.commit();
	}
	
	//Lockの保存
	public static void unlock(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("key_is_locked", false);
		editor.commit();
	}
}
