/*
 * Checks MyUtil's file-name and string helpers, BingApiManager's suggestion request against a
 * refused port and a local server that returns HTML, and FileSearchManager on a folder that does
 * not exist.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Entity.BingApiManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.FileSearchManager;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

@RunWith(AppTestRunner.class)
public class UtilTest {

    @Test
    public void fileNameCharactersTurnFullWidthAndBack() {
        // Holds each of the nine characters that the regex below forbids, so that all of them must
        // turn full-width.
        String name = "a\\b/c:d*e?f\"g<h>i|j";
        String zen = MyUtil.toZenFileName(name);
        assertTrue(zen.matches("[^\\\\/:*?\"<>|]+"));
        assertEquals("a＼b／c：d＊e？f＂g＜h＞i｜j", zen);
        assertEquals(name, MyUtil.toHanCode(zen));
    }

    @Test
    public void replaceLastTakesTheTargetLiterallyAndOnlyItsLastOccurrence() {
        // When the target does not occur, the input comes back unchanged.
        assertEquals("a.b.c", MyUtil.replaceLast("a.b.c", "x", "y"));
        assertEquals("a.b-c", MyUtil.replaceLast("a.b.c", ".", "-"));
        // The parentheses and # are taken literally rather than as a pattern, and only the last of
        // the two "w(1)#" is removed.
        assertEquals("w(1)#w(2)#", MyUtil.replaceLast("w(1)#w(2)#w(1)#", "w(1)#", ""));
        assertEquals("jpg", MyUtil.getExtension("photo.copy.jpg"));
        assertEquals("", MyUtil.getExtension("photo"));
    }

    @Test
    public void suggestionsAreEmptyWhenTheServiceFailsOrAnswersBadly() throws Exception {
        // Nothing listens on port 1, so the failed connection must give an empty list.
        System.setProperty("bing.api.url", "http://localhost:1/osjson.aspx");
        assertEquals(0, BingApiManager.requestSuggestions("ja-JP", "cat").size());

        List<String> requests = new ArrayList<String>();
        HttpServer server = TestSupport.serve("<html>busy</html>", requests);
        System.setProperty("bing.api.url", "http://localhost:" + server.getAddress().getPort() + "/osjson.aspx");
        try {
            assertEquals(0, BingApiManager.requestSuggestions("ja-JP", "cat%20food").size());
            // The query goes out as given: "cat%20food" is not encoded a second time.
            assertEquals(Arrays.asList("/osjson.aspx?query=cat%20food&market=ja-JP"), requests);
        } finally {
            // Stopping the server and clearing the property keeps later tests from using this
            // server's URL.
            server.stop(0);
            System.clearProperty("bing.api.url");
        }
    }

    @Test
    public void missingFolderHasNoImagesOrFolders() {
        TestSupport.mountStorage();
        assertEquals(0, FileSearchManager.searchImageFiles("none").size());
        assertEquals(0, FileSearchManager.searchDirectories("none").size());
    }
}
