/*
 * Shows the settings screen as two fragments stacked in one container: a preference list above an
 * ad banner, both added only on first creation. The preference fragment opens dialogs to set,
 * change or reset the lock password, to clear WebView cookies, cache and saved credentials, to
 * define a custom image search size, and to contact support or open the store page. The ad
 * fragment builds the ad view and stores it, with the offline image, in static fields. The
 * activity's onResume and onPause and the static AdListener all read those fields, so they rely on
 * the ad fragment having created its view.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Entity.FileSearchManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.PasswordLockManager;
import jp.co.raldetia.ClipboxImageSearch.R;
import jp.co.raldetia.ClipboxImageSearch.Util.Logger;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

public class SettingsActivity extends Activity {

    /**
     * Shared by the activity, the ad fragment and the listener. PlaceholderFragment.onCreateView
     * assigns it and replaces it each time that view is built again; it stays null until then.
     */
    private static ADG adg;
    /**
     * Image shown in place of the ad when loading fails for lack of a connection or for exceeding
     * the limit; the ad fragment assigns it next to adg.
     */
    private static ImageView offlineBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Only on a fresh start: after recreation the fragment manager restores both fragments
        // itself, so adding them again would put duplicates in the container.
        if (savedInstanceState == null) {
            // The two commits run in this order, so the preference list comes before the ad
            // fragment in the container; PrefsFragment.onViewCreated then sizes the list to share
            // the height.
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new PrefsFragment())
                    .commit();

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // タイトルバーの色設定
        ActionBar actionBar = getActionBar();
        // The bar and the split bar both get the main colour, so menu items moved to the split bar
        // match the top bar.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));

        actionBar.setDisplayHomeAsUpEnabled(true);
        // The mask limits the change to DISPLAY_SHOW_HOME, so only the icon is hidden and the up
        // arrow enabled just above stays on.
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        setTitle(R.string.settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled; every item, home included, still returns the result from
        // super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onClickHome();
                break;
            default:
                break;
        }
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

        // 広告開始
        if (adg != null) {
            // adg is null until the ad fragment has built its view, so this check keeps the start
            // call from running without an ad view.
            adg.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 広告停止
        if (adg != null) {
            // Pairs with the start in onResume, so ad rotation stops while the screen is hidden.
            adg.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ホームボタンクリック
     */
    public void onClickHome() {
        // FLAG_ACTIVITY_CLEAR_TOP removes this screen and any others above an existing
        // MainActivity in the task, so home returns down the stack instead of adding a new screen.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Cookies クリア
     */
    private static void deleteWebViewData(Context context) {

        // WebCache クリア
        deleteCacheDir(context);

        // cookies クリア
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // removeAllCookies exists from Lollipop on and runs asynchronously; the null callback
            // means nothing waits for it to finish. Older releases take the deprecated
            // removeAllCookie.
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }

        // パスワード情報消去
        if (WebViewDatabase.getInstance(context).hasHttpAuthUsernamePassword()) {
            // Saved HTTP auth user names and passwords are cleared only when the database reports
            // that some exist.
            WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
        }

        // WebView のデータ削除
        WebView webView = new WebView(context);
        // This WebView is built only to reach its clear methods and is never added to a layout.
        WebSettings settings = webView.getSettings();

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.clearSslPreferences();
        webView.clearFormData();
        webView.clearHistory();
        // Passing true also removes the cache files on disk. The cache is shared by the whole app,
        // so clearing it here also clears what other WebViews stored.
        webView.clearCache(true);
        webView.clearMatches();

        // Removes the two WebView database files from the app's database folder; deleteDatabase
        // simply returns false when a file is absent.
        context.deleteDatabase(context.getDatabasePath("webview.db").getPath());
        context.deleteDatabase(context.getDatabasePath("webviewCache.db").getPath());

        // Lets the temporary WebView release its memory before the method returns and drops it.
        webView.freeMemory();
    }

    /**
     * Removes the app cache folder recursively by running a shell rm command, and only when the
     * folder exists. exec starts the process and returns without waiting for it, so
     * deleteWebViewData goes on while the removal may still be running. An IOException from
     * starting the process is only printed.
     */
    private static void deleteCacheDir(Context context) {
        try {
            Runtime runtime = Runtime.getRuntime();
            String cacheDirPath = context.getCacheDir().getPath();
            String command = "rm -R " + cacheDirPath;
            File file = new File(cacheDirPath);
            if (file.exists()) {
                runtime.exec(command);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 広告受信リスナー
     */
    static class AdListener extends ADGListener {
        private static final String _TAG = "ADGListener";

        @Override
        public void onReceiveAd() {
            Log.d(_TAG, "onReceiveAd");
            // A received ad swaps the offline image out and shows the ad view.
            offlineBanner.setVisibility(View.GONE);
            adg.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
            Log.d(_TAG, "onFailedToReceiveAd");
            switch (code) {
                // Both codes share one branch: the offline image replaces the ad view until a
                // later onReceiveAd swaps them back.
                case EXCEED_LIMIT:
                case NEED_CONNECTION:
                    offlineBanner.setVisibility(View.VISIBLE);
                    adg.setVisibility(View.GONE);
                    break;
                default:
                    // それ以外の場合は、手動でローテートを実行する
                    if (adg != null) {
                        adg.start();
                    }
                    break;
            }
        }

        @Override
        public void onOpenUrl() {
            Log.d(_TAG, "onOpenUrl");
        }
    }

    /**
     * 広告表示部分のフラグメント
     */
    public static class PlaceholderFragment extends Fragment {
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.ad_container);

            // Each view creation makes a new ADG and overwrites the static field, so the
            // activity's start and pause calls act on the most recent one.
            adg = new ADG(getActivity());

            // 本番
            adg.setLocationId("37358");

            adg.setAdFrameSize(ADG.AdFrameSize.SP);
            // The listener is static and holds no reference to this fragment; it reaches the ad
            // and the offline image only through the static fields set here.
            adg.setAdListener(new AdListener());
            adg.setReloadWithVisibilityChanged(false);
            adg.setFillerRetry(false);

            // adContainerにadgを追加する
            adContainer.addView(adg);

            // The listener reads this field on every callback, so it has to be set when a callback
            // arrives.
            offlineBanner = (ImageView) rootView.findViewById(R.id.offline_banner);

            // オンラインかどうか判定
            MyUtil.isOnline(getActivity());

            return rootView;
        }
    }

    /**
     * 設定項目を表示するフラグメント
     */
    public static class PrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys looked up below must exist in this resource, because each result is used
            // without a null check.
            addPreferencesFromResource(R.xml.fragment_preference);

            Preference.OnPreferenceClickListener listener;

            // パスワード設定
            listener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onClickPasswordSettings();
                    // Returning false leaves the preference's default click handling in place
                    // after the dialog opens.
                    return false;
                }
            };
            findPreference("key_preference_password_settings").setOnPreferenceClickListener(listener);

            // パスワードのリセット
            listener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onClickResetPassword();
                    return false;
                }
            };
            findPreference("key_preference_reset_password").setOnPreferenceClickListener(listener);

            // Cookie削除
            listener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onClickResetCookie();
                    return false;
                }
            };
            findPreference("key_preference_reset_cookie").setOnPreferenceClickListener(listener);

            // バージョン表記
            findPreference("key_preference_version")
                    .setSummary(MyUtil.getVersionName(getActivity()));

            // レビューを書く
            listener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onClickWriteReview();
                    return false;
                }
            };
            findPreference("key_preference_write_review").setOnPreferenceClickListener(listener);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The list takes the height that the ad fragment below it leaves.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed and removed again in onPause, so preference changes
            // made while paused produce no callback.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only list preferences have their summary refreshed; changes to other keys are
            // ignored.
            if (findPreference(key) instanceof ListPreference) {
                ListPreference listPref = (ListPreference) findPreference(key);
                // Choosing value "1" for the size list opens the custom-size dialog instead of
                // showing an entry label. That dialog later sets the value to "2", which brings
                // this method back through the else branch.
                if (key.equals("key_preference_size") && listPref.getValue().equals("1")) {

                    // 画像サイズ定義ダイアログ呼び出し
                    defineSearchSize(listPref, false);
                } else {
                    // getEntry gives the label that belongs to the currently selected value.
                    listPref.setSummary(listPref.getEntry());
                }
            }
        }

        /**
         * パスワード設定ボタンをクリック
         */
        public void onClickPasswordSettings() {

            // An empty stored password is read as no password set; a set password has to be
            // entered correctly before a new one can be chosen.
            final String password = PasswordLockManager.getPassword(getActivity());

            if (password.isEmpty()) {

                // パスワードが設定されていないければ、パスワード設定へ
                passwordSettings(false);
            } else {

                // パスワードが設定されていれば、認証へ
                passwordAuth(false);
            }
        }

        /**
         * パスワードを設定する
         */
        private void passwordSettings(final boolean isAuthError) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.password_settings_dialog,
                    (ViewGroup) getActivity().findViewById(R.id.root));

            final EditText editPassword1 = (EditText) v.findViewById(R.id.new_password_1);
            final EditText editPassword2 = (EditText) v.findViewById(R.id.new_password_2);
            TextView errorMessage = (TextView) v.findViewById(R.id.error_message);

            // isAuthError is true only when the dialog is reopened after the two entries did not
            // match, and the error text is shown then.
            if (isAuthError) {
                errorMessage.setText(R.string.incorrect_password);
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.password_settings)
                    .setView(v)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Both fields are trimmed before comparing, so surrounding spaces
                            // never become part of the password. Two empty fields match and store
                            // an empty password, which onClickPasswordSettings later reads as no
                            // password.
                            String pw1 = editPassword1.getText().toString().trim();
                            String pw2 = editPassword2.getText().toString().trim();

                            if (pw1.equals(pw2)) {
                                // パスワード設定
                                PasswordLockManager.setPassword(getActivity(), pw1);
                            } else {
                                // On a mismatch a fresh dialog with the error text is built,
                                // because this one closes when OK is pressed; retries can repeat
                                // any number of times.
                                passwordSettings(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(true)
                    .create();
            alertDialog.show();

            // キーボードフォーカスを付ける
            editPassword1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // SOFT_INPUT_STATE_ALWAYS_VISIBLE is set once the first field gains focus,
                        // so the keyboard opens without an extra tap.
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }

        /**
         * パスワード認証
         */
        private void passwordAuth(final boolean isAuthError) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.password_auth_dialog,
                    (ViewGroup) getActivity().findViewById(R.id.root));

            final EditText editPassword = (EditText) v.findViewById(R.id.password);
            TextView errorMessage = (TextView) v.findViewById(R.id.error_message);

            if (isAuthError) {
                errorMessage.setText(R.string.incorrect_password);
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.enter_password)
                    .setView(v)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String passwordInput = editPassword.getText().toString().trim();

                            // The trimmed entry is compared with the stored password. A match
                            // opens the new-password dialog; a wrong entry reopens this dialog
                            // with the error message.
                            if (passwordInput.equals(PasswordLockManager.getPassword(getActivity()))) {
                                passwordSettings(false);
                            } else {
                                passwordAuth(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(true)
                    .create();
            alertDialog.show();

            // キーボードフォーカスを付ける
            editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }

        /**
         * パスワードリセットボタンをクリック
         */
        public void onClickResetPassword() {

            // 確認
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.check_reset_password)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // This is the first of two confirmations; nothing is deleted until the
                        // are-you-sure dialog in resetPassword is also confirmed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //パスワードをリセットする
                            resetPassword();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(true)
                    .show();
        }

        /**
         * クッキー削除ボタンをクリック
         */
        public void onClickResetCookie() {

            // 確認
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_browser_cookies)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // getActivity() supplies the context for every clearing step, so the
                        // fragment must still be attached when OK is pressed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //クッキーを開放する
                            deleteWebViewData(getActivity());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(true)
                    .show();
        }

        /**
         * パスワードをリセットする
         */
        private void resetPassword() {

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // When locking is on, every folder flagged isLocked is deleted along
                            // with its images and its stored entry before the password is removed;
                            // unlocked folders are left alone.
                            if (PasswordLockManager.isLocked(getActivity())) {
                                // ロックされていれば、ロックされたフォルダを削除
                                for (FolderData data : FolderDataManager.getFolderData(getActivity())) {
                                    if (data.isLocked) {
                                        deleteFolders(getActivity(), data);
                                    }
                                }
                            }
                            // パスワードを削除する
                            PasswordLockManager.deletePassword(getActivity());

                            // This message appears whatever the folder deletions returned; any
                            // folder that could not be removed has already shown its own short
                            // toast.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.successfully_reset_password)
                                    .setPositiveButton("OK", null)
                                    .setCancelable(true)
                                    .show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(true)
                    .show();
        }

        /**
         * 指定されたフォルダを削除する
         */
        private static void deleteFolders(Context c, FolderData data) {
            // The folder path is built from MyUtil.getRootPath() and data.name. The image search
            // gets only the last path segment from dir.getName(), not the full path.
            File dir = new File(MyUtil.getRootPath(), data.name);
            // ファイル削除
            for (File file : FileSearchManager.searchImageFiles(dir.getName())) {
                // Each file's delete result is ignored. A file left behind keeps the folder
                // non-empty, and then the folder delete below fails.
                file.delete();
            }
            // フォルダ削除
            if (dir.exists() && dir.isDirectory()) {
                // File.delete removes only an empty directory; while files remain it returns false
                // and the folder stays.
                dir.delete();
            }
            // フォルダが消えていれば、フォルダ情報も消す
            if (!dir.exists()) {
                // The stored entry is removed only once the folder is gone from disk, and a folder
                // that was already missing counts as gone. Otherwise a short "Failed" toast
                // appears and the entry stays.
                FolderDataManager.deleteFolderData(c, data.id);
            } else {
                Toast.makeText(c, "Failed", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 検索画像サイズを定義する
         */
        private void defineSearchSize(final ListPreference listPref, boolean isOtherErrorExists) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.define_size_dialog, (ViewGroup) getActivity().findViewById(R.id.root));

            final EditText editWidth = (EditText) v.findViewById(R.id.defined_width);
            final EditText editHeight = (EditText) v.findViewById(R.id.defined_height);

            final TextView errorMessage = (TextView) v.findViewById(R.id.error_message);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Zero defaults mean no size has been saved; the fields are filled in only when both
            // stored values are positive.
            final int width = pref.getInt("key_defined_width", 0);
            final int height = pref.getInt("key_defined_height", 0);

            if (width > 0 && height > 0) {
                editWidth.setText(String.valueOf(width));
                editHeight.setText(String.valueOf(height));

                // カーソルを一番後ろに
                editWidth.setSelection(editWidth.length());
            }

            // isOtherErrorExists is true only when the dialog is reopened after invalid input.
            if (isOtherErrorExists) {
                errorMessage.setText(R.string.specify_image_size);
            }

            // The dialog cannot be cancelled and has no cancel button, so only OK with valid input
            // leaves it; each invalid OK reopens it. Until then the list value stays "1".
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.specify_image_size)
                    .setView(v)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String writtenWidth = editWidth.getText().toString().trim();
                            String writtenHeight = editHeight.getText().toString().trim();

                            // 入力値チェック
                            boolean validationFailed;
                            // Empty or non-positive values count as failure. The size is saved
                            // only when both are at least 1, e.g. width 640 and height 480 give
                            // the summary "... [640 x 480]".
                            // A number too long for an int fails like a non-positive one.
                            try {
                                if (writtenWidth.isEmpty() || writtenHeight.isEmpty()) {
                                    validationFailed = true;
                                } else if (Integer.parseInt(writtenWidth) <= 0 || Integer.parseInt(writtenHeight)<=0) {
                                    validationFailed = true;
                                } else {
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = pref.edit();
                                    // These values are parsed again, but the test above has
                                    // already parsed them without error, so these calls cannot
                                    // throw.
                                    editor.putInt("key_defined_width", Integer.parseInt(writtenWidth));
                                    editor.putInt("key_defined_height", Integer.parseInt(writtenHeight));
                                    // commit writes the size at once, before setValue below fires
                                    // the change listener.
                                    editor.commit();
                                    validationFailed = false;
                                    // When setValue changes the value, the registered listener
                                    // runs at once and sets the summary to the entry label; the
                                    // next line then replaces it with the custom size text.
                                    listPref.setValue("2");
                                    listPref.setSummary(getString(R.string.define_size) +
                                            String.format(" [%d x %d]", Integer.parseInt(writtenWidth), Integer.parseInt(writtenHeight)));
                                }
                            } catch (NumberFormatException e) {
                                validationFailed = true;
                            }
                            if (validationFailed) {
                                // Reopens the dialog with the error text. The current dialog has
                                // already closed on OK, and the stored size keeps its earlier
                                // values.
                                defineSearchSize(listPref, true);
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();

            // キーボードフォーカスを付ける
            editWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }

        /**
         * レビューを書くをクリック
         */
        public void onClickWriteReview() {

            List<String> items = new ArrayList<String>();
            // Item 0 is the message shown as a list row. Tapping it matches case 0 and does
            // nothing; the trailing newline adds a line break to the row text.
            items.add(getString(R.string.write_review_message) + "\n");
            items.add(getString(R.string.contact_us));
            items.add(getString(R.string.write_review));

            new AlertDialog.Builder(getActivity())
                    .setNegativeButton(R.string.cancel, null)
                    .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case 1:
                                    // メールを送信する
                                    String messageBody = "\n\n\n" +
                                            "\n--------------------------" +
                                            "\n  " + Build.BRAND + " " + Build.MODEL +
                                            "\n  OS: " + Build.VERSION.RELEASE +
                                            "\n  Ver: " + MyUtil.getVersionName(getActivity()) +
                                            "\n--------------------------";

                                    // ACTION_SENDTO with a mailto address limits the choice to
                                    // mail apps and puts the device details in the body.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:support@app.example"));
                                    intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                                    startActivity(intent);
                                    break;
                                case 2:
                                    // レビューを書く
                                    String url = "market://details?id=jp.co.raldetia.ClipboxImageSearch";
                                    // The store's market scheme opens this app's own listing by
                                    // its package id.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    break;
                                // Index 0 and any unexpected index do nothing; a list dialog
                                // closes after any item is tapped.
                                case 0:
                                default:
                                // no-op
                            }
                        }
                    })
                    .show();
        }
    }
}
