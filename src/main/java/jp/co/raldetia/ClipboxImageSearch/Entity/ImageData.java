/*
 * Fields of one saved image, all held as strings; ImageDataManager stores each one keyed by
 * imageId.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import java.io.Serializable;

public class ImageData implements Serializable {
	public String width;
	public String height;
	public String imageId;
	public String unescapedUrl;
	public String originalContextUrl;
	public String contentNoFormatting;
	public String tbUrl;
}
