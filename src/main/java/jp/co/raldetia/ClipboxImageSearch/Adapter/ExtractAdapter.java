/*
 * Shows ImageData results as a grid of square thumbnails loaded from each item's tbUrl, with a
 * check overlay for selected positions. Construction stores the inflater and runs initImageLoader,
 * which computes the cell size from the screen width and the column-count preference and
 * configures the process-wide loader. getView recycles cells, applies the size, sets the check
 * from selectedPositions and starts an asynchronous image load. The static fields are shared
 * across instances, so the newest constructor determines the inflater and size.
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

public class ExtractAdapter extends ArrayAdapter<ImageData> {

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
	 * Holds the selected positions that getView checks on every bind. It must be assigned before
	 * the adapter is displayed.
	 */
	public List<Integer> selectedPositions;

	public ExtractAdapter(Context context, List<ImageData> data) {
		super(context, R.layout.grid_thumbnails, data);

		sInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initImageLoader(context);
		sImageLoader = ImageLoader.getInstance();
	}

	/**
	 * Sets sThumbnailSize, which getView needs. Only the first init of the singleton loader
	 * applies its configuration; later calls still recompute the size.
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
		// The column count comes from a string preference that defaults to "4". Invalid text
		// throws and "0" divides by zero. Example: a 720 px screen with density 2 and 5 columns
		// gives 720 / 5 - 10 = 134 px.
		int column = Integer
				.parseInt(sharedPreferences.getString(
						"key_preference_thumbnail_size",
						"4"));

		// サムネイルサイズ
		sThumbnailSize = sScreenWidth / column - (sScaledDensity * 5);

		// The same placeholder is used for loading, an empty URI and failure. RGB_565 and integer
		// subsampling keep decoded bitmaps small.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumbnail_loading)
				.showImageForEmptyUri(R.drawable.thumbnail_loading)
				.showImageOnFail(R.drawable.thumbnail_loading)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		// The memory cache stores bitmaps no larger than a cell, held weakly so the garbage
		// collector can reclaim them, and four threads load images.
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

		// Applied on every bind so recycled cells match the current size, with the check covering
		// the thumbnail.
		holder.thumbnail.getLayoutParams().width = sThumbnailSize;
		holder.thumbnail.getLayoutParams().height = sThumbnailSize;
		holder.check.getLayoutParams().width = sThumbnailSize;
		holder.check.getLayoutParams().height = sThumbnailSize;

		// The check is shown or hidden on each bind because recycled cells still carry the
		// previous item's state.
		if (selectedPositions.indexOf(position) != -1) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.INVISIBLE);
		}

		// tbUrl is passed unchanged as the URI, so its scheme decides where the loader reads from.
		// An empty value shows the placeholder.
		sImageLoader.displayImage(getItem(position).tbUrl, holder.thumbnail);

		return view;
	}
}
