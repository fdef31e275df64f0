/*
 * Shows folders in a fixed four-column grid of icons, each with an item count, a name and a
 * selection check mark. The constructor stores the inflater and computes one square icon size from
 * the screen width. For each FolderData, getView reuses the cell view and picks an icon by the
 * folder's color index and lock flag. It tints the count text in the matching color and shows the
 * check when the position is in selectedPositions. The size and inflater are static, so a new
 * instance replaces them for all instances.
 */
package jp.co.raldetia.ClipboxImageSearch.Adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.R;

public class CollectionAdapter extends ArrayAdapter<FolderData> {

	private static LayoutInflater sInflater;

	private static int sScreenWidth;
	private static int sScaledDensity;
	private static int sFolderSize;

	private static class ViewHolder {
		ImageView folder;
		TextView count;
		TextView name;
		ImageView check;
	}

	/**
	 * Holds the positions currently selected. getView reads it on every bind, so it must be
	 * assigned before the grid draws. A change to it appears only when the affected cells are
	 * bound again.
	 */
	public List<Integer> selectedPositions;

	public CollectionAdapter(Context context, List<FolderData> data) {
		super(context, R.layout.grid_folders, data);

		sInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// スクリーン幅取得
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		sScreenWidth = displayMetrics.widthPixels;
		// The cast truncates the density, and the column count here is always four rather than the
		// thumbnail preference. For example, a 720 px wide screen with density 2 gives 720 / 4 -
		// 10 = 170 px per icon.
		sScaledDensity = (int) displayMetrics.scaledDensity;

		// フォルダサイズ
		sFolderSize = sScreenWidth / 4 - (sScaledDensity * 5);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;
		// A new cell is inflated only when there is no recycled view. Its holder is stored in the
		// tag so later binds can skip findViewById.
		if (view == null) {
			view = sInflater.inflate(R.layout.grid_folders, parent, false);
			holder = new ViewHolder();
			holder.folder = (ImageView) view.findViewById(R.id.folder);
			holder.check = (ImageView) view.findViewById(R.id.check);
			holder.count = (TextView) view.findViewById(R.id.count);
			holder.name = (TextView) view.findViewById(R.id.name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Only the folder icon is resized; the count, name and check keep their layout sizes.
		holder.folder.getLayoutParams().width = sFolderSize;
		holder.folder.getLayoutParams().height = sFolderSize;

		// indexOf compares the auto-boxed position with equals. Visibility is set in both branches
		// because a recycled cell may still show the previous item's check. INVISIBLE keeps the
		// check's space in the layout.
		if (selectedPositions.indexOf(position) != -1) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.INVISIBLE);
		}

		// A count of zero or less shows an empty label instead of "0".
		if (getItem(position).count > 0) {
			holder.count.setText(String.valueOf(getItem(position).count));
		} else {
			holder.count.setText("");
		}
		holder.name.setText(getItem(position).name);
		holder.name.setTextColor(getContext().getResources().getColor(
				R.color.common_text));

		// Each color index from 0 to 9 selects the locked or normal drawable with the same index
		// and the count color with that index. For example, color 3 with isLocked true gives
		// locked_folder_3 and folder_3 count text.
		switch (getItem(position).color) {

		case 0:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_0);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_0);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_0));
			break;

		case 1:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_1);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_1);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_1));
			break;

		case 2:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_2);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_2);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_2));
			break;

		case 3:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_3);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_3);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_3));
			break;

		case 4:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_4);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_4);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_4));
			break;

		case 5:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_5);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_5);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_5));
			break;

		case 6:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_6);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_6);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_6));
			break;

		case 7:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_7);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_7);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_7));
			break;

		case 8:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_8);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_8);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_8));
			break;

		case 9:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_9);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_9);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_9));
			break;

		// Any other index, such as a negative value or 10 and above, falls back to color 0
		// styling. This way a recycled cell never keeps the previous folder's icon or color.
		default:
			if (getItem(position).isLocked) {
				holder.folder.setImageResource(R.drawable.locked_folder_0);
			} else {
				holder.folder.setImageResource(R.drawable.normal_folder_0);
			}
			holder.count.setTextColor(getContext().getResources().getColor(
					R.color.folder_0));
			break;

		}

		return view;
	}
}
