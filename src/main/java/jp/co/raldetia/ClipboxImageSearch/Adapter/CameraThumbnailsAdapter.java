/*
 * Binds a list of local image files to a grid of square thumbnails. The constructor stores a
 * layout inflater and calls initImageLoader, which sets the cell size from the screen width and
 * the saved column count and then configures the process-wide Universal Image Loader. getView
 * reuses cell views, sizes both images to that cell and asks the loader to decode each file off
 * the UI thread. All fields are static, so each new adapter overwrites the inflater and cell size
 * used by every live instance.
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

public class CameraThumbnailsAdapter extends ArrayAdapter<File> {

	private static LayoutInflater sInflater;

	private static int sScreenWidth;
	private static int sScaledDensity;
	private static int sThumbnailSize;

	private static ImageLoader sImageLoader;

	private static class ViewHolder {
		ImageView thumbnail;
		ImageView check;
	}

	public CameraThumbnailsAdapter(Context context, List<File> data) {
		super(context, R.layout.grid_thumbnails, data);

		sInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initImageLoader(context);
		sImageLoader = ImageLoader.getInstance();
	}

	/**
	 * Must finish before getView reads sThumbnailSize. ImageLoader is a singleton, so only its
	 * first init call takes effect; later calls keep the earlier configuration, although
	 * sThumbnailSize is still recomputed here.
	 */
	private static void initImageLoader(Context context) {

		// スクリーン幅取得
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		sScreenWidth = displayMetrics.widthPixels;
		// The cast truncates, so a scaled density of 2.625 becomes 2.
		sScaledDensity = (int) displayMetrics.scaledDensity;

		// サムネイルのカラム数取得
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The column count is stored as a string and defaults to "4". A non-numeric value throws
		// NumberFormatException, and "0" divides by zero below. Example: a 1080 px wide screen
		// with density 3 and 4 columns gives a cell of 1080 / 4 - 15 = 255 px.
		int column = Integer
				.parseInt(sharedPreferences.getString(
						"key_preference_thumbnail_size",
						"4"));

		// サムネイルサイズ
		sThumbnailSize = sScreenWidth / column - (sScaledDensity * 5);

		// The same placeholder covers loading, empty URI and failure. Decoding to RGB_565 uses 2
		// bytes per pixel with no alpha, and integer downsampling keeps bitmaps near the cell
		// size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumbnail_loading)
				.showImageForEmptyUri(R.drawable.thumbnail_loading)
				.showImageOnFail(R.drawable.thumbnail_loading)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		// Bitmaps kept in the memory cache are capped at one cell square. Weak references let the
		// garbage collector reclaim them, and four threads load images in parallel.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(sThumbnailSize, sThumbnailSize)
				.threadPoolSize(4).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;
		// A recycled view already carries its holder in its tag, which avoids calling findViewById
		// on every bind.
		if (view == null) {
			view = sInflater.inflate(R.layout.grid_thumbnails, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			holder.check = (ImageView) view.findViewById(R.id.check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The size is set on every bind so a recycled cell always matches the current static size.
		// The check overlay gets the same size so it covers the thumbnail exactly.
		holder.thumbnail.getLayoutParams().width = sThumbnailSize;
		holder.thumbnail.getLayoutParams().height = sThumbnailSize;
		holder.check.getLayoutParams().width = sThumbnailSize;
		holder.check.getLayoutParams().height = sThumbnailSize;

		sImageLoader.displayImage("file://" + getItem(position).getPath(),
				holder.thumbnail);

		return view;
	}
}
