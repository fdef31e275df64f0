/*
 * Saves ImageData records in the private "image_data" preferences file, one entry per image keyed
 * by imageId. Each value holds the seven fields joined in a fixed order by "#&@@&#". setImageData
 * builds that string, and the two getters split it and read it back by position.
 * getImageDataWithKey also tries fallback forms of the key before giving up.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.raldetia.ClipboxImageSearch.Util.Logger;

public class ImageDataManager {
	
	//Imageの取得
	public static List<ImageData> getImageData(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("image_data", Context.MODE_PRIVATE);
		
		Map<String,?> map = sharedPreferences.getAll();
		List<ImageData> list = new ArrayList<ImageData>();
		
		// getAll has no defined order, so the returned list is unordered.
		for(String key : map.keySet()) {
			String value = (String) map.get(key);
			// A limit of −1 keeps trailing empty fields, so the seven indexes stay valid when the
			// last values are empty.
			String[] ary = value.split("#&@@&#", -1);
			
			ImageData imageData = new ImageData();
			imageData.width = ary[0];
			imageData.height = ary[1];
			imageData.imageId =  ary[2];
			imageData.unescapedUrl =  ary[3];
			imageData.originalContextUrl = ary[4];
			imageData.contentNoFormatting = ary[5];
			imageData.tbUrl = ary[6];
			
			list.add(imageData);
		}
		
		return list;
	}
	
	//Imageの保存
	public static void setImageData(Context context, ImageData imageData) {
		String value = imageData.width + "#&@@&#" + imageData.height + "#&@@&#" + imageData.imageId
				+ "#&@@&#" + imageData.unescapedUrl + "#&@@&#" + imageData.originalContextUrl + "#&@@&#"
				+ imageData.contentNoFormatting + "#&@@&#" + imageData.tbUrl;
		
		Logger.d("imageData: " + value);
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("image_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Saving again with the same imageId replaces the earlier record.
		editor.putString(imageData.imageId, value);
		editor.commit();
	}
	
	//Imageの削除
	public static void deleteImageData(Context context, String imageId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("image_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(imageId);
		editor.commit();
	}
	
	//Imageの取得
	public static ImageData getImageDataWithKey(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("image_data", Context.MODE_PRIVATE);
		Map<String,?> map = sharedPreferences.getAll();
		String value = (String)map.get(key);
		
		Logger.d("before key: " + key);
		
		// When the exact key is missing, every "copy-" is stripped from it and the lookup is tried
		// again.
		if(value == null) {
			key = key.replaceAll("copy-", new String());
			value = (String)map.get(key);
		}
		
		if(value == null) {
			// Then a trailing dash followed by digits is removed, applied to the already stripped
			// key. For example, "copy-abc-12" becomes "abc-12" and then "abc", while "abc-x" is
			// left unchanged.
			key = key.replaceAll("-[0-9]+$", new String());
			value = (String)map.get(key);
		}
		
		Logger.d("after key: " + key);
		
		// null is returned only when none of the three key forms is found.
		if(value == null) {
			return null;
		}
		
		String[] ary = value.split("#&@@&#", -1);
		
		ImageData imageData = new ImageData();
		
		imageData.width = ary[0];
		imageData.height = ary[1];
		imageData.imageId =  ary[2];
		imageData.unescapedUrl =  ary[3];
		imageData.originalContextUrl = ary[4];
		imageData.contentNoFormatting = ary[5];
		imageData.tbUrl = ary[6];
		
		return imageData;
	}
}
