/*
 * Displays ImageData search results as square thumbnails loaded from each item's tbUrl, with a
 * check overlay on selected positions. The constructor keeps an inflater and calls
 * initImageLoader, which derives the cell size from the screen width and the column-count
 * preference and configures the shared image loader. getView recycles views, sizes them, toggles
 * the check from selectedPositions and starts loading the image. The static fields belong to the
 * class, so every new instance resets the values all instances use.
 */
package jp.co.raldetia.ClipboxImageSearch.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Entity.ImageData;
import jp.co.raldetia.ClipboxImageSearch.R;

public class SearchResultAdapter extends ArrayAdapter<ImageData> {

	private static LayoutInflater sInflater;

	private static int sScreenWidth;
	private static int sScaledDensity;
	private static int sThumbnailSize;

	private static ImageLoader sImageLoader;

	private static class ViewHolder {
		ImageView thumbnail;
		ImageView check;
	}

	/**
	 * Holds the selected positions. getView reads it for each cell, so it has to be assigned
	 * before the grid draws.
	 */
	public List<Integer> selectedPositions;

	public SearchResultAdapter(Context context, List<ImageData> data) {
		super(context, R.layout.grid_thumbnails, data);

		sInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initImageLoader(context);
		sImageLoader = ImageLoader.getInstance();
	}

	/**
	 * Must complete before getView uses sThumbnailSize. Because the loader is a singleton, only
	 * its first init keeps the configuration; sThumbnailSize is refreshed on every call.
	 */
	private static void initImageLoader(Context context) {

		// スクリーン幅取得
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		sScreenWidth = displayMetrics.widthPixels;
		sScaledDensity = (int) displayMetrics.scaledDensity;

		// サムネイルのカラム数取得
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference stores the column count as text, defaulting to "4". Unparsable text
		// throws and "0" divides by zero. Example: a 1080 px screen with density 2.75 truncated to
		// 2 and 3 columns gives 1080 / 3 - 10 = 350 px.
		int column = Integer
				.parseInt(sharedPreferences.getString(
						"key_preference_thumbnail_size",
						"4"));

		// サムネイルサイズ
		sThumbnailSize = sScreenWidth / column - (sScaledDensity * 5);

		// A single placeholder stands in while loading, for an empty URI and on failure. Decoding
		// uses RGB_565 and integer downsampling to save memory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumbnail_loading)
				.showImageForEmptyUri(R.drawable.thumbnail_loading)
				.showImageOnFail(R.drawable.thumbnail_loading)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		// Cached bitmaps are capped at one cell square and kept under weak references, and four
		// threads load images in parallel.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).memoryCacheExtraOptions(sThumbnailSize, sThumbnailSize)
				.threadPoolSize(4).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;
		if (view == null) {
			view = sInflater.inflate(R.layout.grid_thumbnails, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			holder.check = (ImageView) view.findViewById(R.id.check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Reapplied on each bind so recycled cells always take the current size, with the check
		// exactly covering the thumbnail.
		holder.thumbnail.getLayoutParams().width = sThumbnailSize;
		holder.thumbnail.getLayoutParams().height = sThumbnailSize;
		holder.check.getLayoutParams().width = sThumbnailSize;
		holder.check.getLayoutParams().height = sThumbnailSize;

		// Visibility is set in both branches because a reused cell otherwise keeps the previous
		// item's check state.
		if (selectedPositions.indexOf(position) != -1) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.INVISIBLE);
		}

		// tbUrl is used directly as the loader URI, so its scheme determines where the image comes
		// from. An empty value falls back to the placeholder.
		sImageLoader.displayImage(getItem(position).tbUrl, holder.thumbnail);

		return view;
	}
}
