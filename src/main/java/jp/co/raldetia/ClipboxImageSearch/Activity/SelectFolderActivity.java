/*
 * Shows a grid of save folders and hands the one the user taps back to the calling activity as a
 * result. The activity and its nested fragment share three static fields. onCreate clears them,
 * the fragment's onActivityCreated builds the list and adapter, and each later change (lock state,
 * new folder) edits that same list in place and then notifies the adapter. The list contains the
 * directories found on disk that also have stored folder data, sorted newest sequence first, with
 * locked folders hidden while the lock is on. Menu items toggle the lock through password dialogs
 * and create new folders.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Adapter.SelectFolderAdapter;
import jp.co.raldetia.ClipboxImageSearch.Entity.FileSearchManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.PasswordLockManager;
import jp.co.raldetia.ClipboxImageSearch.R;
import jp.co.raldetia.ClipboxImageSearch.Util.Logger;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

public class SelectFolderActivity extends Activity
{

    /**
     * These are static so the nested static fragment and the dialog listeners reach the same grid,
     * list and adapter. They are only usable after the fragment's onActivityCreated has run.
     */
    private static GridView sGridView;
    /**
     * This is the same list instance the adapter displays, so it is changed in place rather than
     * reassigned, or the adapter would keep showing the old list.
     */
    private static List<FolderData> sFolderList;
    private static SelectFolderAdapter sAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it itself, so adding it again would stack a second fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }

        // The fields are cleared after the commit, which runs asynchronously. The fragment's
        // onActivityCreated refills all three after this method returns.
        sFolderList = null;
        sAdapter = null;
        sGridView = null;

        // ----------------------------------------
        // 背景色を変更
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));

        // ----------------------------------------
        // アイコンを出さない
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        // ----------------------------------------
        // タイトルを変更指定
        setTitle(R.string.save_location);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_folder, menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemLock = menu.findItem(R.id.menu_lock);
        MenuItem itemUnlock = menu.findItem(R.id.menu_unlock);
        MenuItem itemNewFolder = menu.findItem(R.id.menu_new_folder);
        // Each time the menu is prepared, the icons are set back to full opacity before the lock
        // state decides which lock item is visible.
        itemLock.getIcon().setAlpha(255);
        itemUnlock.getIcon().setAlpha(255);
        itemNewFolder.getIcon().setAlpha(255);

        // Exactly one of the two lock items is shown: menu_lock while locked and menu_unlock while
        // unlocked. Calling invalidateOptionsMenu after a lock change reruns this choice.
        if (PasswordLockManager.isLocked(getApplicationContext())) {
            itemLock.setVisible(true);
            itemUnlock.setVisible(false);
        }
        else {
            itemLock.setVisible(false);
            itemUnlock.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onClickHome();
            break;
        case R.id.menu_new_folder:
            onClickNewFolder();
            break;
        case R.id.menu_lock:
            onClickLock();
            break;
        case R.id.menu_unlock:
            onClickUnlock();
            break;
        }
        // Items handled above still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onStart() {
        super.onStart();
        Logger.heap();
    }



    @Override
    protected void onRestart() {
        super.onRestart();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    private static void makeFolderList(Context context)
    {
        makeFolderList(context, sFolderList);
    }

    /**
     * Keeps only folders that exist on disk and have stored data with exactly the same name; a
     * directory with no data is skipped. While locked, folders marked isLocked are hidden.
     * folderList must already exist, since it is cleared and refilled in place rather than
     * replaced. CollectionActivity fills its own list with it.
     */
    static void makeFolderList(Context context, List<FolderData> folderList)
    {
        List<File> directories = FileSearchManager.searchDirectories("");

        List<FolderData> folderDataList = FolderDataManager.getFolderData(context);

        // The list is cleared before refilling, so repeated calls after a lock change don't
        // duplicate entries.
        folderList.clear();

        // Directories on disk form the outer loop, and the break stops at the first matching
        // stored entry, so at most one entry is added per directory.
        for(File dir : directories)
        {
            for(FolderData folderData : folderDataList)
            {
                // The lock filter sits inside the inner loop, so a hidden locked entry is skipped
                // and a later unlocked entry with the same name can still match that directory.
                if(PasswordLockManager.isLocked(context) && folderData.isLocked)
                    continue;
                if(!dir.getName().equals(folderData.name))
                    continue;

                folderList.add(folderData);
                break;
            }
        }

        // --------------------------------------------------------------------\
        // 作成時間の降順でソート
        Comparator<FolderData> comparator = new Comparator<FolderData>() {
            @Override
            public int compare(FolderData data0, FolderData data1) {
                // Sorts by sequence in descending order. For example, sequences 0, 2, 1 come out
                // as 2, 1, 0, so the folder with the highest sequence comes first.
                return data1.sequence - data0.sequence;
            }
        };
        Collections.sort(folderList, comparator);
    }



    /**
     * OptionMenuのホームボタンタップ
     */
    public void onClickHome()
    {
        Intent intent = new Intent(getApplicationContext() , MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity in the task by removing the activities
        // above it, this one included, instead of starting a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }



    /**
     * OptionMenuのロックボタンタップ
     */

    public void onClickLock()
    {

    // This is reached only while locked (see onPrepareOptionsMenu). With an empty stored password
    // the user is asked to set one, and the lock state is not changed on that path. Otherwise the
    // password is asked for, and a match unlocks.
    if(PasswordLockManager.getPassword(getApplicationContext()).isEmpty())
            passwordSettings(false);
        else
            passwordAuth(false);
    }

    /**
     * Asks for a new password twice. Both entries are trimmed; if they match, the trimmed value is
     * stored, otherwise the dialog is rebuilt with isError true to show the incorrect_password
     * text. Each retry builds a fresh dialog view, so its fields start empty.
     */
    private void passwordSettings(final boolean isError)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.password_settings_dialog, (ViewGroup)findViewById(R.id.root));
        final EditText editPassword1 = (EditText)dialogView.findViewById(R.id.new_password_1);
        final EditText editPassword2 = (EditText)dialogView.findViewById(R.id.new_password_2);
        TextView tvError = (TextView)dialogView.findViewById(R.id.error_message);
        if(isError)
            tvError.setText(R.string.incorrect_password);

        final AlertDialog alertDialog = new AlertDialog.Builder( this ).
                setTitle( R.string.password_settings ).
                setView( dialogView ).
                setPositiveButton( "OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String pass1 = editPassword1.getText().toString().trim();
                        String pass2 = editPassword2.getText().toString().trim();

                        if(pass1.equals(pass2)) {
                            PasswordLockManager.setPassword(getApplicationContext(), pass1);
                        }
                        else {
                            passwordSettings(true);
                        }
                    }
                } ).
                setNegativeButton( R.string.cancel, null ).
                setCancelable( true ).
                create();

        alertDialog.show();

        // Forces the soft keyboard to show once the first field gets focus. The listener captures
        // alertDialog because it needs that dialog's window.
        editPassword1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }


    /**
     * Compares the trimmed entry with the stored password, which passwordSettings also stores
     * trimmed. On a match it unlocks and refreshes the list, grid and menu. On a mismatch it
     * reopens itself with the error text.
     */
    private void passwordAuth(final boolean isError)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.password_auth_dialog, (ViewGroup)findViewById(R.id.root));
        final EditText editPassword = (EditText)dialogView.findViewById(R.id.password);
        TextView tvError = (TextView)dialogView.findViewById(R.id.error_message);
        if(isError)
            tvError.setText(R.string.incorrect_password);

        final AlertDialog alertDialog = new AlertDialog.Builder( this ).
                setTitle( R.string.enter_password ).
                setView( dialogView ).
                setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = editPassword.getText().toString().trim();

                        if (password.equals(PasswordLockManager.getPassword(getApplicationContext()))) {
                            PasswordLockManager.unlock(getApplicationContext());
                            // The order matters: the list is rebuilt, so locked folders reappear,
                            // before notifyDataSetChanged. Then invalidateOptionsMenu swaps the
                            // lock items to match the new state.
                            makeFolderList(getApplicationContext());
                            sAdapter.notifyDataSetChanged();
                            invalidateOptionsMenu();
                        } else {
                            passwordAuth(true);
                        }
                    }
                } ).
                setNegativeButton(R.string.cancel, null).
                setCancelable( true ).
                create();

        alertDialog.show();

        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * OptionMenuの解除ボタンタップ
     */
    public void onClickUnlock()
    {
        // This is reached only while unlocked. It turns the lock on, and rebuilding the list then
        // drops each folder marked isLocked from the grid before the menu is refreshed.
        PasswordLockManager.lock(getApplicationContext());
        makeFolderList(getApplicationContext());
        sAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();



    }


    /**
     * OptionMenuの新規フォルダボタンタップ
     */
    private void onClickNewFolder()
    {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        final AlertDialog alertDialog = new AlertDialog.Builder(SelectFolderActivity.this)
                .setTitle(R.string.name_your_folder)
                .setView(editText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The grid is refreshed only when makeNewFolder returns true; it returns
                        // false only when the folder already exists.
                        if(makeNewFolder(editText.getText().toString().trim()))
                            sAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .create();

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();
    }



    /**
     * 新規フォルダを作成
     * @param folderName フォルダ名
     * @return true：作成を試みた / false：同名フォルダが既に存在
     */
    private boolean makeNewFolder(String folderName)
    {
        // The typed name passes through MyUtil.toZenFileName before the path is built, so both the
        // existence check and the stored name use the converted form, not the raw input.
        File dir = new File(MyUtil.getRootPath() , MyUtil.toZenFileName(folderName));
        if (dir.exists())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.folder_already_exists).setPositiveButton("OK", null).setCancelable(true).show();
            return false;
        }
        else
        {
            // --------------------------------------------------------------------
            // フォルダを作る
            dir.mkdir();
            // --------------------------------------------------------------------
            // フォルダが作られたかチェック
            if (dir.exists())
            {
                // 現在日時からフォルダIDを作成
                String nowString = "key_folder_" + DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance()).toString();

                // 今のシーケンス番号を取得
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The sequence counter starts at 0. The first folder gets sequence 0 and the
                // stored counter becomes 1, the next folder gets 1, and so on. commit writes
                // synchronously before the folder data is saved.
                int nowSeqNo = pref.getInt("key_folder_sequence" , 0);
                    // シーケンス番号を進まして設定
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("key_folder_sequence", nowSeqNo + 1);
                editor.commit();

                // フォルダデータ形成
                FolderData folderData = new FolderData();
                folderData.id = nowString;
                // The name is taken from the created directory so that makeFolderList's comparison
                // with dir.getName() matches this entry.
                folderData.name = dir.getName();
                folderData.isLocked = false;
                folderData.count = 0;
                folderData.color = 0;
                folderData.sequence = nowSeqNo;
                FolderDataManager.setFolderData(getApplicationContext(), folderData);
                // The folder is inserted at the front because its sequence is the highest so far,
                // which is also where the descending sort in makeFolderList would place it.
                sFolderList.add(0, folderData);
            }
            else
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
        }

        // True is also returned when mkdir failed and the toast was shown; in that case the caller
        // refreshes the grid with an unchanged list.
        return true;
    }



    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View rootView = inflater.inflate(R.layout.fragment_select_folder, container, false);

            // The grid is assigned here, but its adapter is attached in onActivityCreated, which
            // runs after this view has been created.
            sGridView = (GridView)rootView.findViewById(R.id.grid_view);
            sGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // ----------------------------------------
                    // 選択されたフォルダＩＤを返却
                    Intent data = new Intent();
                    // position indexes sFolderList directly because the adapter was built on that
                    // same list. The result carries the folder id, not its name, under
                    // key_selected_folder.
                    data.putExtra("key_selected_folder", sFolderList.get(position).id);
                    getActivity().setResult(RESULT_OK , data);
                    getActivity().finish();
                }

            });


            return rootView;
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A fresh list is created here, and makeFolderList(Context) fills it through the
            // static field, so the field must be assigned before that call and before the adapter
            // is built on it.
            sFolderList = new ArrayList<FolderData>();
            makeFolderList(getActivity());
            sAdapter = new SelectFolderAdapter(getActivity() , sFolderList);
            sGridView.setAdapter(sAdapter);
        }
    }
}
