/*
 * Drives the main search screen with Robolectric, covering the standby and input states, the lock
 * menu, the back key, the browser and help buttons, and typed suggestions. Suggestion requests go
 * to the URL in the bing.api.url system property. setUp starts a local server for it from a word
 * file unless the property is already set, and tearDown undoes only what setUp made. Searches are
 * checked through the started browser intent and the stored history string.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import suggest.SuggestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.raldetia.ClipboxImageSearch.Activity.BrowserActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.MainActivity;
import jp.co.raldetia.ClipboxImageSearch.Entity.HistoryDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.PasswordLockManager;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Non-null only when setUp started the server, which tells tearDown whether to stop it and
     * clear the property.
     */
    private HttpServer mSuggestServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The suggestion service's stand-in, so that typing never leaves this machine, unless
        // -Dbing.api.url already points the app at one.
        if (System.getProperty("bing.api.url") == null) {
            // Port 0 takes any free port; the real port is read back when building the URL.
            mSuggestServer = SuggestServer.start(0, "stubs/suggest/words.txt");
            System.setProperty("bing.api.url", "http://localhost:" + mSuggestServer.getAddress().getPort() + "/osjson.aspx");
        }
        mActivity = TestSupport.launchMain();
    }

    @After
    public void tearDown() {
        // A URL given from outside is left alone.
        if (mSuggestServer != null) {
            mSuggestServer.stop(0);
            System.clearProperty("bing.api.url");
        }
    }

    private EditText searchBar() {
        return (EditText) mActivity.findViewById(R.id.search_bar);
    }

    private ListView suggestions() {
        return (ListView) mActivity.findViewById(R.id.list_view);
    }

    /** Types the word and waits for the suggestions that the typing asks for. */
    private void type(String word) throws InterruptedException {
        searchBar().setText(word);
        // For a blank word the wait below ends at once, so the fixed pause gives any delayed
        // reaction to the typing time to run first.
        if (word.trim().isEmpty()) {
            Thread.sleep(500);
        }
        // Waits until suggestions have arrived, since the reply comes back from another thread.
        TestSupport.idleUntil(() -> suggestions().getAdapter().getCount() > 0 || word.trim().isEmpty());
    }

    private void pressEnter() {
        // Only the key-up event is sent, and it is sent to the search bar.
        searchBar().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.idle();
    }

    @Test
    public void launcherOpensMainScreenInStandbyAndLocked() {
        // Standby: no cursor in the bar, the three buttons shown, suggestions hidden, root
        // directory created and the app locked.
        assertFalse(searchBar().isCursorVisible());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.help).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.browser).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.history).getVisibility());
        assertEquals(View.INVISIBLE, suggestions().getVisibility());
        assertTrue(new File(MyUtil.getRootPath()).isDirectory());
        assertTrue(PasswordLockManager.isLocked(mActivity));
        assertTrue(TestSupport.menu(mActivity).findItem(R.id.menu_lock).isVisible());
        assertFalse(TestSupport.menu(mActivity).findItem(R.id.menu_unlock).isVisible());
    }

    @Test
    public void lockItemSetsThenAsksForThePassword() {
        // With no password set yet, the lock item opens the dialog for setting one; both entries
        // must match.
        shadowOf(mActivity).clickMenuItem(R.id.menu_lock);
        AlertDialog settings = TestSupport.latestDialog();
        ((EditText) settings.findViewById(R.id.new_password_1)).setText("1234");
        ((EditText) settings.findViewById(R.id.new_password_2)).setText("1234");
        TestSupport.clickButton(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", PasswordLockManager.getPassword(mActivity));

        // Now that a password exists, the same item asks for it instead.
        shadowOf(mActivity).clickMenuItem(R.id.menu_lock);
        AlertDialog auth = TestSupport.latestDialog();
        ((EditText) auth.findViewById(R.id.password)).setText("0000");
        TestSupport.clickButton(auth, AlertDialog.BUTTON_POSITIVE);
        // A wrong password reopens the dialog with an error message and the app stays locked.
        AlertDialog retry = TestSupport.latestDialog();
        assertEquals(mActivity.getString(R.string.incorrect_password),
                ((TextView) retry.findViewById(R.id.error_message)).getText().toString());
        assertTrue(PasswordLockManager.isLocked(mActivity));

        ((EditText) retry.findViewById(R.id.password)).setText("1234");
        // The right password unlocks, and the menu swaps lock for unlock.
        TestSupport.clickButton(retry, AlertDialog.BUTTON_POSITIVE);
        assertFalse(PasswordLockManager.isLocked(mActivity));
        assertFalse(TestSupport.menu(mActivity).findItem(R.id.menu_lock).isVisible());
        assertTrue(TestSupport.menu(mActivity).findItem(R.id.menu_unlock).isVisible());
    }

    @Test
    public void backInStandbyShowsInterstitialWhoseCloseButtonClosesTheApp() {
        mActivity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog interstitial = TestSupport.latestDialog();
        assertEquals(mActivity.getString(R.string.close_app), interstitial.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Back only shows the dialog; the app closes on its close button.
        assertFalse(mActivity.isFinishing());
        TestSupport.clickButton(interstitial, AlertDialog.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backOfflineClosesAtOnce() {
        // With no active network back closes at once, skipping the dialog.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mActivity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(mActivity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backInInputModeOnlyReturnsToStandby() {
        // The search item enters input mode, shown by the bar's cursor.
        shadowOf(mActivity).clickMenuItem(R.id.menu_search);
        TestSupport.idle();
        assertTrue(searchBar().isCursorVisible());
        // Back in input mode only returns to standby, neither closing nor showing a dialog.
        mActivity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        assertFalse(searchBar().isCursorVisible());
        assertFalse(mActivity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void browserButtonOffersThreeEngines() {
        mActivity.findViewById(R.id.browser).performClick();
        AlertDialog engines = TestSupport.latestDialog();
        // Three engines are offered; item 1 opens the browser at that engine's page.
        assertEquals(3, engines.getListView().getAdapter().getCount());
        shadowOf(engines).clickOnItem(1);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://m.bing.com/", intent.getStringExtra("key_request_url"));
    }

    @Test
    public void browserAndHelpButtonsOfflineGiveTheErrorDialog() {
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, both buttons show the communication error dialog, which is dismissed before the
        // next button is tried.
        for (int id : new int[] {R.id.browser, R.id.help}) {
            mActivity.findViewById(id).performClick();
            assertEquals(mActivity.getString(R.string.communication_error),
                    shadowOf(TestSupport.latestDialog()).getTitle().toString());
            TestSupport.latestDialog().dismiss();
        }
        // No screen was started for either button.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void typingListsTheSuggestionsOfTheService() throws Exception {
        type("ca");
        assertEquals(View.VISIBLE, suggestions().getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.help).getVisibility());
        // Ten suggestions for ca, each starting with the typed text.
        assertEquals(10, suggestions().getAdapter().getCount());
        for (int i = 0; i < suggestions().getAdapter().getCount(); i++) {
            assertTrue(((String) suggestions().getAdapter().getItem(i)).startsWith("ca"));
        }
    }

    @Test
    public void aSlowerReplyToEarlierTypingLeavesTheSuggestionsOfTheWordInTheBar() throws Exception {
        // Replies "<query> 1"; the reply to "a" comes a second late.
        CountDownLatch slowReplySent = new CountDownLatch(1);
        // A second local server on a free port with its own thread pool, so the delayed reply to a
        // does not block the reply to ab.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Takes the text after query= in the first query parameter, so the request must put
            // the query parameter first.
            String query = exchange.getRequestURI().getQuery().split("&")[0].substring("query=".length());
            if (query.equals("a")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The body is a JSON array of the query and a one-item list, so each query shows
            // exactly one suggestion, query plus " 1".
            byte[] body = ("[\"" + query + "\",[\"" + query + " 1\"]]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            if (query.equals("a")) {
                slowReplySent.countDown();
            }
        });
        server.start();
        String api = System.getProperty("bing.api.url");
        // Points the app at this server for this test only; finally restores the earlier URL.
        System.setProperty("bing.api.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            searchBar().setText("a");
            // Appending sends a second request for ab while the one for a is still delayed.
            searchBar().append("b");
            TestSupport.idleUntil(() -> suggestions().getAdapter().getCount() > 0);
            // Waits until the late reply to a has actually been sent.
            assertTrue(slowReplySent.await(10, TimeUnit.SECONDS));
            // Gives that late reply time to reach the app before its pending work runs.
            Thread.sleep(500);
            TestSupport.idle();
            // Only ab's suggestion remains, so the late reply to a did not replace the list for
            // the word in the bar.
            assertEquals(1, suggestions().getAdapter().getCount());
            assertEquals("ab 1", suggestions().getAdapter().getItem(0));
        } finally {
            System.setProperty("bing.api.url", api);
            server.stop(0);
        }
    }

    @Test
    public void enterSearchesTheWordAndRecordsIt() throws Exception {
        type("cat food");
        pressEnter();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The space is percent-encoded as %20 in the search URL.
        assertEquals("http://image.search.yahoo.co.jp/search?p=cat%20food", intent.getStringExtra("key_request_url"));
        // The stored history ends with the separator, even for a single word.
        assertEquals("cat food#&@@&#", HistoryDataManager.getHistoryData(mActivity));
        // The bar keeps the word while "clear search word" is off.
        assertEquals("cat food", searchBar().getText().toString());
    }

    @Test
    public void blankWordDoesNothing() throws Exception {
        type("   ");
        pressEnter();
        // A word of only spaces starts nothing and records nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("", HistoryDataManager.getHistoryData(mActivity));
    }

    @Test
    public void tappedSuggestionSearchesIt() throws Exception {
        type("dog");
        // Item 2 of dog's suggestions is dog house, which is searched and recorded.
        shadowOf(suggestions()).performItemClick(2);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("http://image.search.yahoo.co.jp/search?p=dog%20house", intent.getStringExtra("key_request_url"));
        assertEquals("dog house#&@@&#", HistoryDataManager.getHistoryData(mActivity));
        // The word written back into the bar asks for its suggestions again.
        TestSupport.idleUntil(() -> suggestions().getAdapter().getCount() == 1);
    }

    @Test
    public void settingsOffRecordNothingAndClearTheBar() throws Exception {
        // Turning history off and clearing on: the search still runs, nothing is recorded, and the
        // bar is emptied.
        TestSupport.preferences().edit().putBoolean("key_preference_search_history", false)
                .putBoolean("key_preference_clear_search_word", true).commit();
        type("cat");
        pressEnter();
        assertEquals(BrowserActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", HistoryDataManager.getHistoryData(mActivity));
        assertEquals("", searchBar().getText().toString());
    }
}
