/*
 * Checks the search history as stored in one string whose words are joined by the separator
 * "#&@@&#": how the history screen lists, searches and clears them, and the rules the store keeps.
 * Those rules are newest word first, each word once, and a cap on how many words are kept.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Activity.BrowserActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.HistoryActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.MainActivity;
import jp.co.raldetia.ClipboxImageSearch.Entity.HistoryDataManager;

@RunWith(AppTestRunner.class)
public class HistoryActivityTest {

    /**
     * Splits the stored string back into words; splitting an empty history yields one empty
     * string, which remove("") drops so the list is empty.
     */
    private static List<String> history() {
        List<String> words = new ArrayList<String>(Arrays.asList(
                HistoryDataManager.getHistoryData(RuntimeEnvironment.getApplication()).split("#&@@&#")));
        words.remove("");
        return words;
    }

    @Test
    public void historyScreenListsSearchesAndDeletesPastWords() {
        MainActivity main = TestSupport.launchMain();
        HistoryDataManager.setHistoryData(main, "cat");
        HistoryDataManager.setHistoryData(main, "dog");
        main.findViewById(R.id.history).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, started).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // The newest word is item 0.
        assertEquals("dog", list.getAdapter().getItem(0));
        assertEquals("cat", list.getAdapter().getItem(1));

        // Tapping cat, the older word, searches it.
        list.performItemClick(null, 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://image.search.yahoo.co.jp/search?p=cat", browser.getStringExtra("key_request_url"));
        // Searching cat again moves it to the front.
        assertEquals(Arrays.asList("cat", "dog"), history());

        // The delete item empties both the list on screen and the stored string.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", HistoryDataManager.getHistoryData(activity));
    }

    @Test
    public void historyStaysBoundedDroppingTheOldestAndListsARepeatedLastWordOnce() {
        for (int i = 0; i < 40; i++) {
            HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "w" + i);
        }
        List<String> words = history();
        // After forty words only twenty-nine remain, with the newest first, so the last kept is
        // w11 (39 - 28) and w0 to w10 are gone.
        assertEquals(29, words.size());
        assertEquals("w39", words.get(0));
        assertEquals("w11", words.get(28));

        // w11 is already stored, so it moves to the front and the count stays at twenty-nine with
        // no second copy.
        HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "w11");
        words = history();
        assertEquals(29, words.size());
        assertEquals("w11", words.get(0));
        assertEquals(1, words.stream().filter("w11"::equals).count());
    }

    @Test
    public void repeatedWordMovesToTheFrontOnce() {
        HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "a");
        HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "b");
        HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "c");
        HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "b");
        HistoryDataManager.setHistoryData(RuntimeEnvironment.getApplication(), "b");
        // Repeats of b leave a single entry at the front, ahead of c and a in order of their last
        // use.
        assertEquals(Arrays.asList("b", "c", "a"), history());
    }
}
