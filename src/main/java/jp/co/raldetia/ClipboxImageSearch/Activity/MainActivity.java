/*
 * The app's start screen: a search bar that moves between a centred standby position and an input
 * position at the top. Suggestions are fetched in the background while the user types, and a
 * search opens an image search in BrowserActivity. The activity, its PlaceholderFragment, the
 * static Runnable, the TextWatcher and the Handler all share the static view and list fields, so
 * toStandbyMode and toInputMode work only after the fragment has built its view and run
 * onActivityCreated. The options menu switches the password lock, and the back key either
 * collapses the bar or ends the app through an interstitial.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ad_stir.interstitial.AdstirInterstitial;
import com.nordelin.ad.AdResult;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Adapter.HistoryAdapter;
import jp.co.raldetia.ClipboxImageSearch.Entity.BingApiManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.HistoryDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.PasswordLockManager;
import jp.co.raldetia.ClipboxImageSearch.R;
import jp.co.raldetia.ClipboxImageSearch.Util.Logger;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;
import jp.co.imobile.sdkads.android.ImobileSdkAd;

/**
 * Most state is static so that the nested static fragment, the static TextWatcher, Runnable and
 * Handler and the instance callbacks all reach the same views. Each new activity instance resets
 * the fields in onCreate, and the fragment fills them again.
 */
public class MainActivity extends Activity implements com.nordelin.ad.AdListener {
    /**
     * Fallback image shown in place of the ADG banner. It is set from connectivity when the view
     * is built and switched by the ADG listener as ads arrive or fail.
     */
    private static ImageView offlineBanner;
    /**
     * Loaded in onActivityCreated and shown from onKeyUp when the back key is pressed in standby
     * mode while online. Its positive button finishes the activity.
     */
    private static AdstirInterstitial sAdstirInterstitial;

    /**
     * Market string read from resources in onActivityCreated and passed with every query to
     * BingApiManager.requestSuggestions.
     */
    private static String sMarket;
    /**
     * The same list instance backs sAdapter, so clearing or filling it and then notifying the
     * adapter changes the rows shown. Item clicks index into it by position.
     */
    private static List<String> sSuggestionList;
    private static HistoryAdapter sAdapter;
    private static View sRootView;
    private static LinearLayout sSearchArea;
    private static EditText sEditText;
    private static ImageButton sClear;
    private static Button sHistory;
    private static Button sCancel;
    private static Button sHelp;
    private static Button sBrowser;
    private static ListView sListView;
    private static String sMarqueeString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment it already holds, so one is
        // added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
        // メモリを解放する
        sSuggestionList = null;
        sAdapter = null;
        sRootView = null;
        sSearchArea = null;
        sEditText = null;
        sClear = null;
        sHistory = null;
        sCancel = null;
        sHelp = null;
        sBrowser = null;
        sListView = null;
        sMarket = null;
        sMarqueeString = null;
        // カスタムアクションバーのセット
        ActionBar actionBar = getActionBar();
        // Colours the action bar and its split bar, then replaces the standard title with the
        // custom actionbar_title layout alone.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        getActionBar().setCustomView(R.layout.actionbar_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem collection = menu.findItem(R.id.menu_collection);
        MenuItem lock = menu.findItem(R.id.menu_lock);
        MenuItem unlock = menu.findItem(R.id.menu_unlock);
        MenuItem settings = menu.findItem(R.id.menu_settings);
        // Sets every menu icon to full opacity (255 of 255), whatever alpha the drawables carried
        // before.
        search.getIcon().setAlpha(255);
        collection.getIcon().setAlpha(255);
        lock.getIcon().setAlpha(255);
        unlock.getIcon().setAlpha(255);
        settings.getIcon().setAlpha(255);
        // Only one of the two lock items is shown. While locked, menu_lock is visible and leads to
        // password entry. While unlocked, menu_unlock is visible and locks again.
        if (PasswordLockManager.isLocked(getApplicationContext())) {
            lock.setVisible(true);
            unlock.setVisible(false);
        } else {
            lock.setVisible(false);
            unlock.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id maps to one handler. The call still falls through to super so that ids not
        // listed here get the default handling.
        switch (item.getItemId()) {
            case R.id.menu_search:
                onClickSearch();
                break;
            case R.id.menu_collection:
                onClickCollection();
                break;
            case R.id.menu_lock:
                onClickLock();
                break;
            case R.id.menu_unlock:
                onClickUnlock();
                break;
            case R.id.menu_settings:
                onClickSettings();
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
        // On return from another activity, the menu is rebuilt so the lock icon matches the
        // current lock state, and the search bar goes back to standby after 500 ms.
        invalidateOptionsMenu();
        toStandbyMode(getApplicationContext(), 500);
    }

    // Activityがアクティブになる時の処理
    @Override
    protected void onResume() {
        super.onResume();
        // adg stays null until PlaceholderFragment.onCreateView creates it, so the banner is
        // started and paused only once it exists.
        if (adg != null) {
            adg.start();
        }
    }

    // Activityが非アクティブになる時の処理
    @Override
    protected void onPause() {
        super.onPause();
        if (adg != null) {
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
        ImobileSdkAd.activityDestory(); // i-mobile広告
    }

    /**
     * Builds the screen, stores every view it finds in the activity's static fields, and sets up
     * the ADG banner, suggestion list, dialogs and ad SDKs.
     */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            sRootView = inflater.inflate(R.layout.fragment_main, container, false);
            // A touch anywhere on the background returns to standby. Returning false lets the
            // touch continue to the views underneath.
            sRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    toStandbyMode(getActivity(), 500);
                    return false;
                }
            });
            sSearchArea = (LinearLayout) sRootView.findViewById(R.id.search_area);
            // The animator is kept per view, so this 300 ms duration also applies to the later y
            // moves in toInputMode and downSearchArea.
            sSearchArea.animate().setDuration(300);
            // Xボタン
            sClear = (ImageButton) sRootView.findViewById(R.id.clear);
            // The clear button stays hidden in standby and appears only in toInputMode.
            sClear.setVisibility(View.INVISIBLE);
            // 履歴ボタン
            sHistory = (Button) sRootView.findViewById(R.id.history);
            // キャンセルボタン
            sCancel = (Button) sRootView.findViewById(R.id.cancel);
            // ヘルプボタン
            sHelp = (Button) sRootView.findViewById(R.id.help);
            // ブラウザボタン
            sBrowser = (Button) sRootView.findViewById(R.id.browser);
            // ADGの広告を表示するレイアウトを取得する
            LinearLayout adContainer = (LinearLayout) sRootView.findViewById(R.id.ad_container);
            // ADGオブジェクトの生成
            adg = new ADG(getActivity());
            // ADGオブジェクトの設定
            adg.setLocationId("YOUR_ADG_LOCATION_ID");
            // Configures the banner before it is attached. Reload on visibility change and filler
            // retry are off, so new requests come from onResume and from the listener's default
            // branch.
            adg.setAdFrameSize(ADG.AdFrameSize.SP);
            adg.setAdListener(new AdListener());
            adg.setReloadWithVisibilityChanged(false);
            adg.setFillerRetry(false);
            // ADGの広告を表示するレイアウトに追加する
            adContainer.addView(adg);
            // オフラインバナーの表示／非表示をセット
            offlineBanner = (ImageView) sRootView.findViewById(R.id.top_offline_banner);
            // Sets the starting banner state from connectivity. AdListener then switches between
            // the ad and this image as requests succeed or fail.
            if (MyUtil.isOnline(getActivity())) {
                offlineBanner.setVisibility(View.GONE);
            } else {
                offlineBanner.setVisibility(View.VISIBLE);
            }
            // 検索バー
            sEditText = (EditText) sRootView.findViewById(R.id.search_bar);
            sEditText.setCursorVisible(false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The preference key_preference_clear_search_word decides whether the last word
            // survives. When it is false, the saved word, for example "cat", is put back in the
            // bar. When it is true, any saved word is deleted.
            if (!prefs.getBoolean("key_preference_clear_search_word", false)) {
                sEditText.setText(prefs.getString("key_clear_search_word", ""));
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("key_clear_search_word");
                editor.commit();
            }
            // 検索バーにタップしたら
            sEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    toInputMode(getActivity());
                    return false;
                }
            });
            // 検索バーでキーを入力したら
            sEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of Enter starts a search. Every other key returns false so
                    // normal typing still reaches the EditText.
                    if (!(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }
                    // Blank or whitespace-only text consumes the Enter key but starts no search.
                    if (sEditText.getText().toString().trim().isEmpty()) {
                        return true;
                    }
                    String searchWord = sEditText.getText().toString().trim();
                    Logger.d("searchWord: " + searchWord);
                    // A delay of 0 collapses the bar at once, before the browser opens.
                    toStandbyMode(getActivity(), 0);
                    // 最後の文字列を保持しておく
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The last word is saved only while the clear-word setting is off, so the bar
                    // can show it again on the next launch.
                    if (!prefs.getBoolean("key_preference_clear_search_word", false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("key_clear_search_word", searchWord);
                        editor.commit();
                    }
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    // Uri.encode percent-escapes the word, so "red car" becomes p=red%20car in the
                    // query string.
                    intent.putExtra("key_request_url", "http://image.search.yahoo.co.jp/search?p=" + Uri.encode(searchWord));
                    startActivity(intent);
                    HistoryDataManager.setHistoryData(getActivity(), searchWord);
                    return true;
                }
            });
            sEditText.addTextChangedListener(textWatcher);
            sListView = (ListView) sRootView.findViewById(R.id.list_view);
            sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position matches the list index because the adapter displays
                    // sSuggestionList itself.
                    String searchWord = sSuggestionList.get(position);
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.putExtra("key_request_url", "http://image.search.yahoo.co.jp/search?p=" + Uri.encode(searchWord));
                    startActivity(intent);
                    HistoryDataManager.setHistoryData(getActivity(), searchWord);
                    toStandbyMode(getActivity(), 0);
                    // 最後の文字列を保持しておく
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (!prefs.getBoolean("key_preference_clear_search_word", false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("key_clear_search_word", searchWord);
                        editor.commit();
                        // The saved word is also written into the bar, mirroring what onCreateView
                        // restores on the next start.
                        sEditText.setText(searchWord);
                    }
                }
            });
            return sRootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // SDカードのレディーネスチェック
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.sdcard_not_found)
                        .setMessage(R.string.exit_app)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            // アプリのホームディレクトリを生成
            File file = new File(MyUtil.getRootPath());
            if (!file.exists()) {
                file.mkdir();
            }
            // パスワードロックをかける
            PasswordLockManager.lock(getActivity());
            // culture code
            sMarket = getString(R.string.api_bing_market);
            // SuggestionList
            sSuggestionList = new ArrayList<String>();
            // The adapter and the static field share one list, so later changes made by
            // suggestionsHandler show up after notifyDataSetChanged.
            sAdapter = new HistoryAdapter(getActivity(), sSuggestionList);
            sListView.setAdapter(sAdapter);
            // Starts in standby. This is the first call that can run, because it needs
            // sSuggestionList, which has just been created.
            toStandbyMode(getActivity(), 500);
            // i-mobile広告
            ImobileSdkAd.registerSpotFullScreen(getActivity(), "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_SPOT_ID");
            ImobileSdkAd.start("YOUR_IMOBILE_SPOT_ID");
            // インタースティシャル広告
            sAdstirInterstitial = new AdstirInterstitial("YOUR_ADSTIR_MEDIA_ID", 5);
            sAdstirInterstitial.load();
            sAdstirInterstitial.setPositiveButtonText(getString(R.string.close_app));
            sAdstirInterstitial.setNegativeButtonText(getString(R.string.cancel));
            sAdstirInterstitial.setDialoglistener(new AdstirInterstitial.AdstirInterstitialDialogListener() {
                @Override
                public void onPositiveButtonClick() {
                    getActivity().finish();
                }

                @Override
                public void onNegativeButtonClick() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
        /**
         * Switches between the ADG banner and the offline image depending on whether an ad
         * arrived.
         */
        class AdListener extends ADGListener {
            private static final String _TAG = "ADGListener";

            @Override
            public void onReceiveAd() {
                // 広告受信完了
                offlineBanner.setVisibility(View.GONE);
                adg.setVisibility(View.VISIBLE);
                Log.d(_TAG, "onReceiveAd");
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
                // 広告受信失敗 エラーコード毎の処理
                Log.d(_TAG, "onFailedToReceiveAd");
                // A request limit and no connection fall through to the same case, which hides the
                // banner and shows the offline image. Any other error restarts the request at
                // once.
                switch (errorCode) {
                    // 広告リクエスト規制のため広告が取得できなかった場合
                    case EXCEED_LIMIT:
                    // ネットワークの接続不可能 (Wi-Fi OFF状態 等)
                    case NEED_CONNECTION:
                        offlineBanner.setVisibility(View.VISIBLE);
                        adg.setVisibility(View.GONE);
                        break;
                    // それ以外は再取得する
                    default:
                        if (adg != null) {
                            adg.start();
                        }
                        break;
                }
            }

            @Override
            public void onOpenUrl() {
                // URLを開く際の通知(URLを開く,インストール etc)
                Log.d(_TAG, "onOpenUrl");
            }
        }
    }

    public void onClickSearch() {
        // The menu's search item raises the bar just as tapping it does.
        toInputMode(getApplicationContext());
    }

    public void onClickCollection() {
        startActivity(new Intent(getApplicationContext(), CollectionActivity.class));
    }

    /**
     * An empty stored password counts as unset and opens the dialog to create one. Otherwise the
     * user must enter the password, which unlocks on success.
     */
    public void onClickLock() {
        // パスワード
        if (PasswordLockManager.getPassword(getApplicationContext()).isEmpty()) { // 設定済みではない
            passwordSettings(false);
        } else { // 設定済み
            passwordAuth(false);
        }
    }

    /**
     * Shows the dialog for creating a password. When e is true, the dialog opens with the mismatch
     * message. Both fields are trimmed and compared. When they match, the password is stored; the
     * lock state and menu stay unchanged. When they differ, the dialog is shown again with e set.
     */
    private void passwordSettings(boolean e) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.password_settings_dialog, (ViewGroup) findViewById(R.id.root));
        final EditText password1 = (EditText) layout.findViewById(R.id.new_password_1);
        final EditText password2 = (EditText) layout.findViewById(R.id.new_password_2);
        TextView errorMessage = (TextView) layout.findViewById(R.id.error_message);
        if (e) {
            errorMessage.setText(R.string.incorrect_password);
        }
        final AlertDialog d = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.password_settings)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String p1 = password1.getText().toString().trim();
                        String p2 = password2.getText().toString().trim();
                        // Two empty fields also match, which stores an empty password, and
                        // onClickLock then treats that as not set.
                        if (p1.equals(p2)) {
                            PasswordLockManager.setPassword(getApplicationContext(), p1);
                        } else {
                            passwordSettings(true);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .create();
        // The focus listener is attached after show. It asks the dialog window to keep the soft
        // keyboard visible once the first field gains focus.
        d.show();
        // フォーカスが当たったら入力メソッドを表示する
        password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the password prompt, with the error message when e is true. A trimmed entry equal to
     * the stored password unlocks and refreshes the menu. Any other entry opens a fresh prompt
     * with e set, which repeats until the password matches or the dialog is cancelled.
     */
    private void passwordAuth(boolean e) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.password_auth_dialog, (ViewGroup) findViewById(R.id.root));
        final EditText password = (EditText) layout.findViewById(R.id.password);
        TextView errorMessage = (TextView) layout.findViewById(R.id.error_message);
        if (e) {
            errorMessage.setText(R.string.incorrect_password);
        }
        final AlertDialog d = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.enter_password)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (password.getText().toString().trim().equals(PasswordLockManager.getPassword(getApplicationContext()))) {
                            PasswordLockManager.unlock(getApplicationContext());
                            invalidateOptionsMenu();
                        } else {
                            passwordAuth(true);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .create();
        d.show();
        // フォーカスが当たったら入力メソッドを表示する
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    public void onClickUnlock() {
        // The unlock item locks again at once, with no password asked, and the menu swaps back to
        // the lock item.
        PasswordLockManager.lock(getApplicationContext());
        invalidateOptionsMenu();
    }

    public void onClickSettings() {
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }

    /**
     * Collapses the search UI. It hides the keyboard, empties the suggestion list, shows the help
     * and browser buttons and hides the clear button and cursor. After t ms it posts
     * downSearchArea to move the bar down. Every static view and sSuggestionList must already be
     * set.
     */
    private static void toStandbyMode(Context context, long t) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(sEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        sSuggestionList.clear();
        sListView.setVisibility(View.INVISIBLE);
        sHelp.setVisibility(View.VISIBLE);
        sBrowser.setVisibility(View.VISIBLE);
        // 入力した文字列を保持しない設定がオンになっている場合
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("key_preference_clear_search_word", false)) {
            // Clearing the text here also fires textWatcher with an empty string, which hides the
            // suggestion list again.
            sEditText.setText("");
        }
        sEditText.setCursorVisible(false);
        sEditText.setHintTextColor(context.getResources().getColor(R.color.white));
        sClear.setVisibility(View.INVISIBLE);
        // The Handler uses the calling thread's looper. With t = 0 the move runs on the next loop
        // pass, and with 500 it runs half a second later.
        new Handler().postDelayed(downSearchArea, t);
    }

    /**
     * Moves the bar to y = 0 using the 300 ms animator set in onCreateView. It swaps the history
     * button for cancel, focuses the field with a visible cursor and dimmer hint colour, and asks
     * for the soft keyboard.
     */
    private static void toInputMode(Context context) {
        sSearchArea.animate().y(0);
        sHistory.setVisibility(View.GONE);
        sCancel.setVisibility(View.VISIBLE);
        sEditText.requestFocus();
        sEditText.setCursorVisible(true);
        sEditText.setHintTextColor(context.getResources().getColor(R.color.hint_text_alpha));
        sClear.setVisibility(View.VISIBLE);
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(sEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Removes the saved word as well as the visible text, so the next launch does not bring it
     * back.
     */
    public void onClickClear(View view) {
        // キーを削除
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.remove("key_clear_search_word");
        editor.commit();
        sEditText.setText("");
    }

    public void onClickHistory(View view) {
        startActivity(new Intent(getApplicationContext(), HistoryActivity.class));
    }

    public void onClickCancel(View view) {
        if (sListView.getVisibility() == View.VISIBLE) {
            // Whether or not suggestions are showing, cancel returns to standby after 500 ms.
            toStandbyMode(getApplicationContext(), 500);
            return;
        }
        toStandbyMode(getApplicationContext(), 500);
    }

    public void onClickHelp(View view) {
        // Help needs the network. Offline, a dialog explains the problem and nothing is opened.
        if (MyUtil.isOnline(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.communication_error)
                    .setMessage(R.string.check_network_connection)
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Offers three start pages. The dialog index which follows the order of titles: 0 opens
     * Google, 1 Bing, 2 Yahoo!, and each opens in BrowserActivity.
     */
    public void onClickBrowser(View view) {
        if (MyUtil.isOnline(getApplicationContext())) {
            final List<String> titles = new ArrayList<String>();
            titles.add("Google");
            titles.add("Bing");
            titles.add("Yahoo!");
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.choose_search_engine)
                    .setNegativeButton(R.string.cancel, null)
                    .setItems(titles.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
                            switch (which) {
                                case 0:
                                    intent.putExtra("key_request_url", "http://www.google.com/");
                                    startActivity(intent);
                                    break;
                                case 1:
                                    intent.putExtra("key_request_url", "http://m.bing.com/");
                                    startActivity(intent);
                                    break;
                                case 2:
                                    intent.putExtra("key_request_url", "http://www.yahoo.co.jp/");
                                    startActivity(intent);
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.communication_error)
                    .setMessage(R.string.check_network_connection)
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Standby position of the bar: half the root view's height minus 96 pixels. With a root 1000
     * pixels tall, y becomes 404. It also shows the history button, hides cancel and drops focus
     * from the field.
     */
    private static Runnable downSearchArea = new Runnable() {
        @Override
        public void run() {
            // 下に移動させる
            sSearchArea.animate().y((sRootView.getHeight() / 2) - 96);
            sHistory.setVisibility(View.VISIBLE);
            sCancel.setVisibility(View.GONE);
            sEditText.clearFocus();
        }
    };

    /**
     * Drives suggestions from each text change. Non-empty text starts a new fetch thread and shows
     * the list in place of help and browser. Empty text clears the list and restores those
     * buttons.
     */
    private static TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            Logger.d("beforeTextChanged: " + s);
        }
        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            Logger.d("onTextChanged: " + s);
            if (s.length() > 0) {
                // Every change starts its own thread, so typing "ab" runs fetches for "a" and
                // "ab". The query is encoded the same way suggestionsHandler encodes the current
                // text, so the two can be compared.
                new Thread(new SuggestionRunnable(Uri.encode(String.valueOf(s)))).start();
                sListView.setVisibility(View.VISIBLE);
                sHelp.setVisibility(View.INVISIBLE);
                sBrowser.setVisibility(View.INVISIBLE);
            } else {
                sSuggestionList.clear();
                sListView.setVisibility(View.INVISIBLE);
                sHelp.setVisibility(View.VISIBLE);
                sBrowser.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
            Logger.d("afterTextChanged: " + s);
        }
    };

    /**
     * Carries one encoded query and, after run, the suggestions fetched for it. The object itself
     * travels in the message to suggestionsHandler.
     */
    private static class SuggestionRunnable implements Runnable {
        private String mQuery;
        private List<String> mSuggestions;

        private SuggestionRunnable(String query) {
            mQuery = query;
        }

        @Override
        public void run() {
            // This runs off the main thread, so it only fetches. The shown list is changed by
            // suggestionsHandler on the main thread, where the adapter reads it.
            mSuggestions = BingApiManager.requestSuggestions(sMarket, mQuery);
            // what is 0, and the runnable is the message object, so the handler can read both the
            // query and its results.
            suggestionsHandler.obtainMessage(0, this).sendToTarget();
        }
    }

    /**
     * The message carries the finished SuggestionRunnable. Its suggestions are shown only while
     * its query is still the text in the bar, so a slower reply to earlier typing is dropped.
     */
    private static Handler suggestionsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SuggestionRunnable runnable = (SuggestionRunnable) msg.obj;
            // For example, when "ca" and "cat" are sent and the "ca" reply arrives after the bar
            // already reads "cat", the encoded strings differ and the list is left as it was.
            if (runnable.mQuery.equals(Uri.encode(sEditText.getText().toString()))) {
                sSuggestionList.clear();
                sSuggestionList.addAll(runnable.mSuggestions);
            }
            // The adapter is refreshed even when a reply is dropped. This also shows any clearing
            // done by toStandbyMode or textWatcher.
            sAdapter.notifyDataSetChanged();
            sListView.invalidateViews();
        }
    };

    //**************************************************
    // 戻るキーと広告のコールバック
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The bar counts as raised when its y is at most 48 (3 * 16). Back then only collapses it.
        // In standby, back shows the interstitial when online and finishes directly when offline.
        // The key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sSearchArea.getY() <= 3 * 16) {
                toStandbyMode(getApplicationContext(), 0);
            } else {
                if (MyUtil.isOnline(getApplicationContext())) {
                    sAdstirInterstitial.showTypeB(this);
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void adLoadSucceeded(AdResult result) {
    }
    @Override
    public void adDidTap(AdResult result) {
    }
    @Override
    public void failedToReceiveAd(AdResult result) {
        ImageView banner = (ImageView) sRootView.findViewById(R.id.top_offline_banner);
        MyUtil.isOnline(getApplicationContext());
    }
    @Override
    public void detachedFromWindow(AdResult result) {
    }
    //**************************************************

    //**************************************************
    // ADGの広告
    private static ADG adg;
    //**************************************************

}
