/*
 * Saves FolderData records in the private "folder_data" preferences file, one entry per folder
 * keyed by its id. Each value holds the six fields joined in a fixed order by the "#&@@&#"
 * delimiter. setFolderData builds that string, while getFolderData and getFolderDataWithKey split
 * it and read the fields back by position. Every write uses commit, so it finishes before the
 * method returns.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.raldetia.ClipboxImageSearch.Util.Logger;

public class FolderDataManager {
	//Folderの取得
	public static List<FolderData> getFolderData(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("folder_data", Context.MODE_PRIVATE);
		
		Map<String,?> map = sharedPreferences.getAll();
		List<FolderData> list = new ArrayList<FolderData>();
		
		// getAll gives no defined order, so the list comes back unordered; the stored sequence
		// field is not used to sort it here.
		for(String key : map.keySet()) {
			String value = (String) map.get(key);
			// A limit of −1 keeps trailing empty fields, so an empty name still yields six
			// elements. The indexes below must match the write order in setFolderData.
			String[] ary = value.split("#&@@&#", -1);
			
			FolderData folderData = new FolderData();
			
			folderData.id = ary[0];
			folderData.name =  ary[1];
			folderData.isLocked =  Boolean.parseBoolean(ary[2]);
			folderData.count = Integer.parseInt(ary[3]);
			folderData.color = Integer.parseInt(ary[4]);
			folderData.sequence = Integer.parseInt(ary[5]);
			
			list.add(folderData);
		}
		
		return list;
	}
	
	//Folderの保存
	public static void setFolderData(Context context, FolderData folderData) {
		// For example, id "f1", name "Cats", unlocked, count 3, color 2 and sequence 0 give
		// "f1#&@@&#Cats#&@@&#false#&@@&#3#&@@&#2#&@@&#0".
		String value = folderData.id + "#&@@&#" + folderData.name + "#&@@&#" + folderData.isLocked
				+ "#&@@&#" + folderData.count + "#&@@&#" + folderData.color + "#&@@&#" + folderData.sequence;
		
		Logger.d("folderData: " + value);
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("folder_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The entry is keyed by id, so saving a folder with an existing id replaces the earlier
		// record.
		editor.putString(folderData.id, value);
		editor.commit();
	}
	
	//Folderの削除
	public static void deleteFolderData(Context context, String id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("folder_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(id);
		editor.commit();
	}
	
	//Folderの取得
	public static FolderData getFolderDataWithKey(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("folder_data", Context.MODE_PRIVATE);
		String value = (String)sharedPreferences.getAll().get(key);
		
		// An unknown key returns null rather than an empty FolderData.
		if(value == null) {
			return null;
		}
		
		String[] ary = value.split("#&@@&#", -1);
		
		FolderData folderData = new FolderData();
		
		folderData.id = ary[0];
		folderData.name =  ary[1];
		folderData.isLocked =  Boolean.parseBoolean(ary[2]);
		folderData.count = Integer.parseInt(ary[3]);
		folderData.color = Integer.parseInt(ary[4]);
		folderData.sequence = Integer.parseInt(ary[5]);
		
		return folderData;
	}
}
