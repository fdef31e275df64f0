/*
 * Fields of one folder, stored by FolderDataManager as one delimited string.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

public class FolderData {
	public String id;
	public String name;
	public boolean isLocked;
	public int count;	//データ数
	public int color;
	public int sequence;
}
