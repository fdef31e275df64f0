/*
 * Binds a list of local image files to a grid of square thumbnails, each with a check overlay that
 * marks selected positions. The constructor stores the inflater and calls initImageLoader, which
 * sizes cells from the screen width and the saved column count and configures the shared image
 * loader. getView recycles cell views, sizes them and toggles the check from selectedPositions. It
 * then requests an asynchronous decode of the file path. The static fields are shared by all
 * instances and overwritten by each constructor.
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

import java.io.File;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.R;

public class CollectionThumbnailsAdapter extends ArrayAdapter<File> {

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
	 * Holds the selected positions. It is read on every bind, so it must be set before the grid is
	 * displayed.
	 */
	public List<Integer> selectedPositions;

	public CollectionThumbnailsAdapter(Context context, List<File> data) {
		super(context, R.layout.grid_thumbnails, data);

		sInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initImageLoader(context);
		sImageLoader = ImageLoader.getInstance();
	}

	/**
	 * Must run before any getView call because it sets sThumbnailSize. The singleton loader
	 * accepts only its first configuration, so later calls mainly refresh the static size.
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
		// The column count is parsed from a string preference with a default of "4". Non-numeric
		// text throws an exception and "0" divides by zero. Example: a 1440 px screen, density 3.5
		// truncated to 3, and 3 columns give 1440 / 3 - 15 = 465 px.
		int column = Integer
				.parseInt(sharedPreferences.getString(
						"key_preference_thumbnail_size",
						"4"));

		// サムネイルサイズ
		sThumbnailSize = sScreenWidth / column - (sScaledDensity * 5);

		// One placeholder serves the loading, empty and failed states. RGB_565 decoding and
		// integer subsampling reduce the memory each thumbnail uses.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumbnail_loading)
				.showImageForEmptyUri(R.drawable.thumbnail_loading)
				.showImageOnFail(R.drawable.thumbnail_loading)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		// Cached bitmaps are limited to one cell square and held through weak references. Loading
		// uses four threads.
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

		// The check is sized to match the thumbnail so the overlay lines up over the whole cell.
		holder.thumbnail.getLayoutParams().width = sThumbnailSize;
		holder.thumbnail.getLayoutParams().height = sThumbnailSize;
		holder.check.getLayoutParams().width = sThumbnailSize;
		holder.check.getLayoutParams().height = sThumbnailSize;

		// Both branches are needed because recycled cells keep the visibility set for the item
		// they showed before.
		if (selectedPositions.indexOf(position) != -1) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.INVISIBLE);
		}

		sImageLoader.displayImage("file://" + getItem(position).getPath(),
				holder.thumbnail);

		return view;
	}
}
