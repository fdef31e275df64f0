/*
 * Shows the images saved under the app's home directory. At the top level, a grid of folders sits
 * above a grid of the images outside any folder; opened for one folder, only that folder's images
 * are shown. makeLists refills both lists in place, both at creation and on every restart, so
 * changes made on other screens appear. Tapping a folder opens another instance of this activity
 * for it. Tapping an image opens the collection viewer with the full image list.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Adapter.CollectionAdapter;
import jp.co.raldetia.ClipboxImageSearch.Adapter.CollectionThumbnailsAdapter;
import jp.co.raldetia.ClipboxImageSearch.Entity.FileSearchManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderColorData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.R;

/**
 * The collection: the folders and the unsorted images. Started with "key_folder_id", it shows
 * that folder's images alone. A long press on a folder sets its lock and colour.
 */
public class CollectionActivity extends Activity {
    /**
     * Folder icons indexed by colour number. FOLDER_DRAWABLES[i] and COLOR_NAMES[i] describe the
     * same colour, so both arrays must keep the same length and order.
     */
    private static final int[] FOLDER_DRAWABLES = {R.drawable.normal_folder_0, R.drawable.normal_folder_1,
            R.drawable.normal_folder_2, R.drawable.normal_folder_3, R.drawable.normal_folder_4, R.drawable.normal_folder_5,
            R.drawable.normal_folder_6, R.drawable.normal_folder_7, R.drawable.normal_folder_8, R.drawable.normal_folder_9};
    private static final int[] COLOR_NAMES = {R.string.color_0, R.string.color_1, R.string.color_2, R.string.color_3,
            R.string.color_4, R.string.color_5, R.string.color_6, R.string.color_7, R.string.color_8, R.string.color_9};

    // null for the top level, else the id of the folder shown
    private String mFolderId;
    /**
     * Filled only at the top level; inside a folder it stays empty and its grid is hidden.
     */
    private final List<FolderData> mFolderList = new ArrayList<FolderData>();
    /**
     * Images newest first; held by the adapter and handed as it is to the viewer.
     */
    private final ArrayList<File> mImageList = new ArrayList<File>();
    private CollectionAdapter mFolderAdapter;
    private CollectionThumbnailsAdapter mImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        // タイトルバーの色設定
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        // フォルダのグリッド
        mFolderAdapter = new CollectionAdapter(this, mFolderList);
        mFolderAdapter.selectedPositions = new ArrayList<Integer>();
        GridView folderGrid = (GridView) findViewById(R.id.grid_view);
        folderGrid.setAdapter(mFolderAdapter);
        folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), CollectionActivity.class);
                // The new instance reads this id in onCreate and shows only that folder's images.
                intent.putExtra("key_folder_id", mFolderList.get(position).id);
                startActivity(intent);
            }
        });
        folderGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                folderSettings(mFolderList.get(position));
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        // 画像のグリッド
        mImageAdapter = new CollectionThumbnailsAdapter(this, mImageList);
        mImageAdapter.selectedPositions = new ArrayList<Integer>();
        GridView imageGrid = (GridView) findViewById(R.id.image_grid);
        // Uses the same thumbnail-size preference as the browser grid, 4 columns when unset.
        imageGrid.setNumColumns(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("key_preference_thumbnail_size", "4")));
        imageGrid.setAdapter(mImageAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), CollectionViewerActivity.class);
                intent.putExtra("key_image_list", mImageList);
                intent.putExtra("key_selected_position", position);
                // An empty string stands for the top level in the viewer's extra, since mFolderId
                // is null there.
                intent.putExtra("key_folder_id", mFolderId == null ? "" : mFolderId);
                startActivity(intent);
            }
        });
        // The listeners above read mFolderId only when tapped, but makeLists below needs it set,
        // so it must be read before that call.
        mFolderId = getIntent().getStringExtra("key_folder_id");
        if (mFolderId == null) {
            setTitle(R.string.collection);
        } else {
            folderGrid.setVisibility(View.GONE);
            // The folder's stored name serves as the title and, in makeLists, as the directory
            // name under the home folder.
            setTitle(FolderDataManager.getFolderDataWithKey(this, mFolderId).name);
        }
        makeLists();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A move in the viewer changes the folders and images.
        makeLists();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onClickHome();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickHome() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void makeLists() {
        // Stays empty at the top level, so the image search gets no folder name there.
        String folderName = "";
        if (mFolderId == null) {
            // The folder list is rebuilt only at the top level, the one place its grid is visible.
            SelectFolderActivity.makeFolderList(this, mFolderList);
            mFolderAdapter.notifyDataSetChanged();
        } else {
            folderName = FolderDataManager.getFolderDataWithKey(this, mFolderId).name;
        }
        // Cleared and refilled in place so the adapter, which holds this same list, sees the new
        // contents.
        mImageList.clear();
        mImageList.addAll(FileSearchManager.searchImageFiles(folderName));
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Lets the user lock or unlock the folder, or give it one of the ten colours.
     */
    private void folderSettings(final FolderData folderData) {
        // One row per colour; a row's position becomes the colour number. For example, the fourth
        // row stores color 3 and shows normal_folder_3.
        List<FolderColorData> colors = new ArrayList<FolderColorData>();
        for (int i = 0; i < FOLDER_DRAWABLES.length; i++) {
            FolderColorData color = new FolderColorData();
            color.drawableId = FOLDER_DRAWABLES[i];
            color.stringId = COLOR_NAMES[i];
            colors.add(color);
        }
        ArrayAdapter<FolderColorData> adapter = new ArrayAdapter<FolderColorData>(this, android.R.layout.select_dialog_item, colors) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses the platform dialog row and adds the colour name, with that colour's
                // folder icon on its left.
                TextView textView = (TextView) super.getView(position, view, parent);
                textView.setText(getItem(position).stringId);
                textView.setCompoundDrawablesWithIntrinsicBounds(getItem(position).drawableId, 0, 0, 0);
                return textView;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(folderData.name)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index, 0 to 9, the same index used in both
                        // arrays.
                        folderData.color = which;
                        // The folder is saved first, then makeLists reads the folders back, so the
                        // grid shows the new icon.
                        FolderDataManager.setFolderData(getApplicationContext(), folderData);
                        makeLists();
                    }
                })
                .setNeutralButton(folderData.isLocked ? R.string.unlock_folder : R.string.lock_folder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        folderData.isLocked = !folderData.isLocked;
                        FolderDataManager.setFolderData(getApplicationContext(), folderData);
                        makeLists();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
