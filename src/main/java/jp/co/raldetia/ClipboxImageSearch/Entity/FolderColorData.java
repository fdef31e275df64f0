/*
 * Pairs a drawable resource ID with a string resource ID.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

public class FolderColorData {
	public int drawableId;
	public int stringId;
}
