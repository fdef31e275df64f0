/*
 * Exercises the settings screen under Robolectric by going through the app the way a user does.
 * setUp starts the main screen, opens settings from its menu and keeps the activity and its
 * preference fragment, so every test starts on a fresh settings screen. Each test then triggers a
 * preference through its click listener or by setting its value, drives the dialogs that follow
 * through TestSupport, and checks what was stored: preferences, the lock password, folder records,
 * files, cookies or the started intent. Because TestSupport.idle runs posted work on the main
 * looper, dialogs are fetched only after a click or idle.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;

import jp.co.raldetia.ClipboxImageSearch.Activity.CollectionActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.MainActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.SettingsActivity;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.PasswordLockManager;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {
    /**
     * Set fresh by setUp before each test: the launched main screen, the settings screen opened
     * from it, and that screen's preference fragment.
     */
    private MainActivity mMain;
    private SettingsActivity mActivity;
    private PreferenceFragment mPrefs;

    @Before
    public void setUp() {
        mMain = TestSupport.launchMain();
        // The shadow records the intent the menu item starts instead of launching it, so
        // getNextStartedActivity can hand it over for the real build.
        shadowOf(mMain).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its preference fragment
        // is attached by the time the loop below runs.
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment is found by type. If there are several, the last one wins. If there are
        // none, mPrefs stays null and every test fails on its first preference lookup.
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                mPrefs = (PreferenceFragment) fragment;
            }
        }
    }

    /**
     * Calls the preference's click listener directly rather than tapping a list row. An unknown
     * key or a preference without a listener throws here. The idle afterwards lets the dialog the
     * listener posts appear.
     */
    private void click(String key) {
        Preference preference = mPrefs.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        TestSupport.idle();
    }

    /**
     * The id must name an EditText inside the dialog, or the cast fails.
     */
    private static void enter(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Reads the dialog's inline error line. An empty string means no error has been shown yet.
     */
    private static String error(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void settingsScreenShowsItsPreferencesAndTheVersion() {
        // The same version text turns up in the support mail as "Ver: 1.0".
        assertEquals("1.0", mPrefs.findPreference("key_preference_version").getSummary().toString());
        assertEquals("4", ((ListPreference) mPrefs.findPreference("key_preference_thumbnail_size")).getValue());
        // getPreferenceCount counts only the direct children of the screen, not the preferences
        // nested inside categories.
        assertEquals(9, mPrefs.getPreferenceScreen().getPreferenceCount());
        // The false default would make this fail if the key were absent, so the stored value must
        // really be true.
        assertTrue(TestSupport.preferences().getBoolean("key_preference_search_history", false));
    }

    @Test
    public void offlineBannerShowsInsideTheWindowBelowTheList() {
        View banner = mActivity.findViewById(R.id.offline_banner);
        int[] list = new int[2], at = new int[2];
        mPrefs.getView().getLocationInWindow(list);
        banner.getLocationInWindow(at);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(at[1] >= list[1] + mPrefs.getView().getHeight());
        assertTrue(at[1] + banner.getHeight() <= mActivity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void passwordIsSetThenChangedOnlyAfterTheCurrentOne() {
        // With no password stored yet, this entry opens the dialog that sets a new one; no current
        // password is asked for.
        click("key_preference_password_settings");
        AlertDialog settings = TestSupport.latestDialog();
        enter(settings, R.id.new_password_1, "abcd");
        enter(settings, R.id.new_password_2, "abce");
        TestSupport.clickButton(settings, AlertDialog.BUTTON_POSITIVE);
        // The dialog is fetched again after every button press, because a rejected entry may come
        // back as a newly shown dialog.
        settings = TestSupport.latestDialog();
        assertEquals(mActivity.getString(R.string.incorrect_password), error(settings));
        enter(settings, R.id.new_password_1, "abcd");
        enter(settings, R.id.new_password_2, "abcd");
        TestSupport.clickButton(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals("abcd", PasswordLockManager.getPassword(mActivity));

        // Now that a password exists, the same entry first asks for the current one and only then
        // opens the change dialog.
        click("key_preference_password_settings");
        AlertDialog auth = TestSupport.latestDialog();
        enter(auth, R.id.password, "wrong");
        TestSupport.clickButton(auth, AlertDialog.BUTTON_POSITIVE);
        auth = TestSupport.latestDialog();
        assertEquals(mActivity.getString(R.string.incorrect_password), error(auth));
        enter(auth, R.id.password, "abcd");
        TestSupport.clickButton(auth, AlertDialog.BUTTON_POSITIVE);
        AlertDialog change = TestSupport.latestDialog();
        enter(change, R.id.new_password_1, "efgh");
        enter(change, R.id.new_password_2, "efgh");
        TestSupport.clickButton(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("efgh", PasswordLockManager.getPassword(mActivity));
    }

    @Test
    public void passwordResetWhileLockedDeletesTheLockedFolders() throws Exception {
        // Setting a password first makes the reset run in the locked state the test name refers
        // to.
        PasswordLockManager.setPassword(mActivity, "1234");
        File secret = new File(MyUtil.getRootPath(), "Secret");
        File trip = new File(MyUtil.getRootPath(), "Trip");
        for (File dir : new File[] {secret, trip}) {
            assertTrue(dir.mkdir());
            assertTrue(new File(dir, "a.jpg").createNewFile());
            FolderData folderData = new FolderData();
            folderData.id = "key_" + dir.getName();
            folderData.name = dir.getName();
            // Only Secret is locked. Trip stays unlocked, to show that the reset spares it.
            folderData.isLocked = dir == secret;
            FolderDataManager.setFolderData(mActivity, folderData);
        }

        click("key_preference_reset_password");
        // Two confirmations in a row: the reset asks twice before it deletes anything.
        TestSupport.clickButton(TestSupport.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.clickButton(TestSupport.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.successfully_reset_password),
                shadowOf(TestSupport.latestDialog()).getMessage().toString());

        // The locked folder goes both from disk and from the folder records. The unlocked folder
        // keeps its file and its record, and the password becomes empty.
        assertFalse(secret.exists());
        assertNull(FolderDataManager.getFolderDataWithKey(mActivity, "key_Secret"));
        assertTrue(new File(trip, "a.jpg").exists());
        assertEquals("Trip", FolderDataManager.getFolderDataWithKey(mActivity, "key_Trip").name);
        assertEquals("", PasswordLockManager.getPassword(mActivity));
    }

    @Test
    public void browserDataResetRemovesTheCookies() {
        CookieManager.getInstance().setCookie("http://localhost/", "session=1");
        click("key_preference_reset_cookie");
        // Clicking alone only asks for confirmation. The cookies are removed only when the
        // dialog's positive button is pressed.
        assertTrue(CookieManager.getInstance().hasCookies());
        TestSupport.clickButton(TestSupport.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void reviewContactEntryStartsAMailToSupport() {
        click("key_preference_write_review");
        // Item 1 of the list dialog is the entry that starts the support mail.
        shadowOf(TestSupport.latestDialog()).clickOnItem(1);
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ver: 1.0"));
    }

    @Test
    public void sizeDialogRefusesAnEmptyOrTooLongSizeAndStoresAValidOne() {
        ListPreference size = (ListPreference) mPrefs.findPreference("key_preference_size");
        // Choosing value "1" opens the custom-size dialog, whose error line starts out empty.
        size.setValue("1");
        TestSupport.idle();
        AlertDialog dialog = TestSupport.latestDialog();
        assertEquals("", error(dialog));
        enter(dialog, R.id.defined_width, "640");
        TestSupport.clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        dialog = TestSupport.latestDialog();
        // A missing height is refused and nothing is stored; the stored width stays at its 0
        // default.
        assertEquals(mActivity.getString(R.string.specify_image_size), error(dialog));
        assertEquals(0, TestSupport.preferences().getInt("key_defined_width", 0));

        enter(dialog, R.id.defined_width, "640");
        // 99999999999 is larger than the int maximum of 2147483647, and it is refused with the
        // same message as an empty field.
        enter(dialog, R.id.defined_height, "99999999999");
        TestSupport.clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        dialog = TestSupport.latestDialog();
        assertEquals(mActivity.getString(R.string.specify_image_size), error(dialog));

        enter(dialog, R.id.defined_width, "640");
        enter(dialog, R.id.defined_height, "480");
        TestSupport.clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(640, TestSupport.preferences().getInt("key_defined_width", 0));
        assertEquals(480, TestSupport.preferences().getInt("key_defined_height", 0));
        // Once the size is accepted, the list value reads "2" and the summary shows the stored
        // pair, e.g. " [640 x 480]".
        assertEquals("2", size.getValue());
        assertEquals(mActivity.getString(R.string.define_size) + " [640 x 480]", size.getSummary().toString());
    }

    @Test
    public void thumbnailColumnSettingChangesTheGridsCellSize() throws Exception {
        ((ListPreference) mPrefs.findPreference("key_preference_thumbnail_size")).setValue("3");
        // A single image in the root folder gives the collection grid one cell to measure.
        assertTrue(new File(MyUtil.getRootPath(), "a.jpg").createNewFile());
        shadowOf(mMain).clickMenuItem(R.id.menu_collection);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) collection.findViewById(R.id.image_grid);
        View cell = grid.getAdapter().getView(0, null, grid);
        DisplayMetrics metrics = collection.getResources().getDisplayMetrics();
        // The cell width is the screen width divided by the column count, minus 5 times the
        // density truncated to an int. For example, with 480 pixels and a scaledDensity of 1.5,
        // the result is 160 - 5*1 = 155.
        assertEquals(metrics.widthPixels / 3 - 5 * (int) metrics.scaledDensity,
                cell.findViewById(R.id.thumbnail).getLayoutParams().width);
        assertEquals(3, grid.getNumColumns());
    }
}
