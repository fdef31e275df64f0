/*
 * Lists what lies under the app's home directory: the sub-folders of one folder, or the image
 * files of one folder sorted newest first.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

public class FileSearchManager {
	
	//ホームディレクトリ/sub 直下のフォルダ
	public static List<File> searchDirectories(String sub) {
		List<File> list = new ArrayList<File>();
		
		File[] files = new File(MyUtil.getRootPath(), sub).listFiles();
		// listFiles gives null when the path is not a directory or cannot be read; both cases give
		// an empty list.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					list.add(file);
				}
			}
		}
		
		return list;
	}
	
	//ホームディレクトリ/folderName 直下の画像ファイル (新しい順)
	public static List<File> searchImageFiles(String folderName) {
		List<File> list = new ArrayList<File>();
		
		File[] files = new File(MyUtil.getRootPath(), folderName).listFiles();
		if (files != null) {
			for (File file : files) {
				// The extension is compared in lower case, so 'photo.JPG' counts; a name with no
				// dot has an empty extension and is left out.
				if (file.isFile() && MyUtil.getExtension(file.getName()).toLowerCase().matches("jpg|jpeg|png|gif")) {
					list.add(file);
				}
			}
		}
		
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File file0, File file1) {
				// The arguments are swapped to sort by last-modified time, largest first: files
				// with times 200 and 100 come out 200 first.
				return Long.compare(file1.lastModified(), file0.lastModified());
			}
		});
		
		return list;
	}
}
