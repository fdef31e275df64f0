/*
 * Shows a list of FolderData as grid cells, each with a square folder icon, an item count and a
 * name. The constructor reads the display metrics once and derives the icon size from them.
 * getView reuses recycled cells through a ViewHolder stored in the view tag. It then sizes the
 * icon and picks the icon drawable and count color from the folder's color index and lock flag.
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

public class SelectFolderAdapter extends ArrayAdapter<FolderData> {
	/**
	 * These fields are static, so each new adapter overwrites them and every instance uses the
	 * values of the most recently constructed one.
	 */
	private static LayoutInflater sInflater;
	private static int sScaledDensity;
	private static int sScreenWidth;
	private static int sFolderSize;
	
	public SelectFolderAdapter(Context context, List<FolderData> folderDatas) {
		super(context, R.layout.grid_folders, folderDatas);
		
		sInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
		wm.getDefaultDisplay().getMetrics(metrics);
		
		sScreenWidth = metrics.widthPixels;
		// The cast truncates, so a scaled density of 2.625 becomes 2.
		sScaledDensity = (int)metrics.scaledDensity;
		// Four icons per row, less a margin scaled by density: a 1080 px wide screen at density 3
		// gives 1080/4 − 5×3 = 270 − 15 = 255 px.
		sFolderSize = (sScreenWidth / 4) - (5 * sScaledDensity);
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		final ViewHolder holder;
		
		// A new cell is inflated and its child views are cached in a holder once. A recycled cell
		// takes its holder back from the tag, which skips the findViewById lookups.
		if(view == null) {
			view = sInflater.inflate(R.layout.grid_folders, parent, false);
			
			holder = new ViewHolder();
			holder.folder = (ImageView)view.findViewById(R.id.folder);
			holder.count = (TextView)view.findViewById(R.id.count);
			holder.name = (TextView)view.findViewById(R.id.name);
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}
		
		// Width and height get the same value, so the icon stays square at every bind.
		holder.folder.getLayoutParams().width = sFolderSize;
		holder.folder.getLayoutParams().height = sFolderSize;
		
		// A count of zero or below shows an empty label rather than "0".
		if(getItem(position).count > 0) {
			holder.count.setText(String.valueOf(getItem(position).count));
		}
		else {
			holder.count.setText("");
		}
		
		holder.name.setText(getItem(position).name);
		holder.name.setTextColor(getContext().getResources().getColor(R.color.common_text));
		
		// Color indexes 0 to 9 each pick a matching locked or normal drawable and count color.
		switch(getItem(position).color) {
		case 0:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_0);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_0);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_0));
			break;
		case 1:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_1);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_1);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_1));
			break;
		case 2:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_2);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_2);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_2));
			break;
		case 3:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_3);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_3);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_3));
			break;
		case 4:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_4);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_4);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_4));
			break;
		case 5:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_5);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_5);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_5));
			break;
		case 6:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_6);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_6);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_6));
			break;
		case 7:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_7);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_7);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_7));
			break;
		case 8:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_8);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_8);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_8));
			break;
		case 9:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_9);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_9);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_9));
			break;
		// Any index outside 0 to 9 falls back to the palette for index 0.
		default:
			if(getItem(position).isLocked == true) {
				holder.folder.setImageResource(R.drawable.locked_folder_0);
			}
			else {
				holder.folder.setImageResource(R.drawable.normal_folder_0);
			}
			holder.count.setTextColor(getContext().getResources().getColor(R.color.folder_0));
		}
		
		return view;
	}
	
	/**
	 * Holds the three child views of one cell so that getView can reach them without looking them
	 * up again.
	 */
	private static class ViewHolder {
		ImageView folder;
		TextView count;
		TextView name;
	}
}
