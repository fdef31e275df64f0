/*
 * Robolectric tests for the in-app browser and its image extraction, for the help page, and for
 * the search viewer's save, swipe, mail and details actions. A local HTTP server returns PAGE for
 * every request and records the request paths. Each test gets mounted external storage holding the
 * app's home folder, since saves and mail attachments are written under it. Helpers build each
 * screen from the Intent it is normally started with, run an extraction and wait for its grid, and
 * read the last request queued with the download manager. Tests therefore assert on intents,
 * stored data and download destinations.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Activity.BrowserActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.HelpActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.MainActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.SearchViewerActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.SelectFolderActivity;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageData;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageDataManager;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

@RunWith(AppTestRunner.class)
public class BrowserActivityTest {
    /**
     * Three img tags cover the extraction rules. The first is root-relative with alt, width and
     * height. The second is upper-case with a single-quoted absolute src and no alt, so it falls
     * back to the decoded title 'Cats & dogs'. The third has no src and is dropped, which leaves
     * two images.
     */
    private static final String PAGE = "<html><head><title>Cats &amp; dogs</title></head><body>"
            + "<img src=\"/img/a.png\" alt=\"A cat\" width=\"120\" height=\"80\">"
            + "<IMG SRC='http://images.example/b.jpg'><img alt=\"no source\"></body></html>";

    /**
     * Written by server threads and read by the test thread.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        // Mounts external storage for the test, since the home folder and the download
        // destinations lie on it.
        TestSupport.mountStorage();
        // The home folder, as the main screen makes it at the app's start.
        new File(MyUtil.getRootPath()).mkdirs();
        mServer = TestSupport.serve(PAGE, mRequests);
        // Base address of the local server. The viewer helper builds its image addresses from it,
        // so a test can aim them elsewhere by changing it first.
        mBase = "http://localhost:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private BrowserActivity browse(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        intent.putExtra("key_request_url", url);
        // setup() takes the activity to resumed, so the WebView has already been asked to load
        // url.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private GridView extract(BrowserActivity activity) {
        // Extraction fetches on a worker thread, so the grid is waited for rather than checked
        // right after the click.
        shadowOf(activity).clickMenuItem(R.id.menu_extract);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        TestSupport.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        return grid;
    }

    /**
     * The first image has every field set and the fixed id 'abc123', so save tests can expect the
     * file name 'abc123.jpg'. The second has only an address and is the swipe target.
     */
    private SearchViewerActivity viewer() {
        ArrayList<ImageData> images = new ArrayList<ImageData>();
        ImageData imageData = new ImageData();
        imageData.imageId = "abc123";
        imageData.unescapedUrl = mBase + "/img/a.png";
        imageData.tbUrl = imageData.unescapedUrl;
        imageData.originalContextUrl = mBase + "/page.html";
        imageData.contentNoFormatting = "A cat";
        imageData.width = "120";
        imageData.height = "80";
        images.add(imageData);
        ImageData second = new ImageData();
        second.unescapedUrl = mBase + "/img/second.png";
        images.add(second);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchViewerActivity.class);
        intent.putExtra("key_image_list", images);
        intent.putExtra("key_selected_position", 0);
        intent.putExtra("key_search_word", "cats");
        return Robolectric.buildActivity(SearchViewerActivity.class, intent).setup().get();
    }

    private static DownloadManager.Request lastDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // Count minus one is the most recently queued request.
        return downloads.getRequest(downloads.getRequestCount() - 1);
    }

    @Test
    public void browserLoadsItsAddressAndHelpLoadsTheHelpPage() {
        BrowserActivity browser = browse(mBase + "/page.html");
        // The WebView shadow records the address given to loadUrl.
        assertEquals(mBase + "/page.html", shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());

        MainActivity main = TestSupport.launchMain();
        main.findViewById(R.id.help).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // HelpActivity is built from the intent the main screen sent, as the system would build
        // it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.help_url), shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void extractionFillsTheGridAndATapOpensTheViewer() {
        BrowserActivity activity = browse(mBase + "/dir/page.html");
        GridView grid = extract(activity);
        // The request log shows the extraction's own fetch of the page now shown.
        assertTrue(mRequests.contains("/dir/page.html"));
        // Three img tags, one without src, give two images.
        assertEquals(2, grid.getAdapter().getCount());

        ImageData first = (ImageData) grid.getAdapter().getItem(0);
        // '/img/a.png' on a page under /dir/ resolves from the server root, not from /dir/.
        assertEquals(mBase + "/img/a.png", first.unescapedUrl);
        assertEquals(first.unescapedUrl, first.tbUrl);
        assertEquals(mBase + "/dir/page.html", first.originalContextUrl);
        assertEquals("A cat", first.contentNoFormatting);
        assertEquals("120", first.width);
        assertEquals("80", first.height);
        // Only the form of the id is checked: lower-case hex digits.
        assertTrue(first.imageId.matches("[0-9a-f]+"));
        ImageData second = (ImageData) grid.getAdapter().getItem(1);
        assertEquals("http://images.example/b.jpg", second.unescapedUrl);
        assertEquals("Cats & dogs", second.contentNoFormatting);
        // A missing width attribute gives an empty string, not null.
        assertEquals("", second.width);

        // The same image gets the same id on the next extraction.
        activity.onBackPressed();
        // The first Back only hides the grid; the activity stays open.
        assertEquals(View.GONE, grid.getVisibility());
        extract(activity);
        // The second extraction builds every ImageData anew, yet the id matches because it is
        // derived from the image address.
        assertEquals(first.imageId, ((ImageData) grid.getAdapter().getItem(0)).imageId);

        // Position 1 is the second image; the viewer gets both images, that position and the page
        // title as its search word.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((List<?>) intent.getSerializableExtra("key_image_list")).size());
        assertEquals(1, intent.getIntExtra("key_selected_position", -1));
        assertEquals("Cats & dogs", intent.getStringExtra("key_search_word"));
    }

    @Test
    public void pageThatCannotBeFetchedGivesAnEmptyGrid() {
        // With the server stopped the fetch fails and the page text stays empty, but the grid
        // still appears with no items.
        mServer.stop(0);
        GridView grid = extract(browse(mBase + "/page.html"));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void saveNowKeepsTheImageAndDownloadsItToTheHomeFolder() {
        SearchViewerActivity activity = viewer();
        // The save menu opens a dialog whose first item saves straight to the home folder.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        shadowOf(TestSupport.latestDialog()).clickOnItem(0);
        // Lets the save's queued work finish before the stored data and the download are checked.
        TestSupport.idle();

        // The image data is stored under its id, with the label the viewer was given.
        assertEquals("A cat", ImageDataManager.getImageDataWithKey(activity, "abc123").contentNoFormatting);
        DownloadManager.Request request = lastDownload();
        assertEquals(Uri.parse(mBase + "/img/a.png"), shadowOf(request).getUri());
        // The file name is the image id plus '.jpg', placed directly in the home folder.
        assertEquals(new File(MyUtil.getRootPath(), "abc123.jpg").getPath(), shadowOf(request).getDestination().getPath());

        // After a save the splash stays visible until OK is pressed, which makes it INVISIBLE
        // rather than GONE.
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        activity.onClickOk(splash);
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void saveIntoAFolderRaisesItsCountAndDownloadsIntoIt() {
        // The folder needs both a directory under the home folder and stored FolderData with the
        // same name.
        File dir = new File(MyUtil.getRootPath(), "Trip");
        assertTrue(dir.mkdir());
        FolderData folderData = new FolderData();
        folderData.id = "key_folder_1";
        folderData.name = "Trip";
        FolderDataManager.setFolderData(RuntimeEnvironment.getApplication(), folderData);

        SearchViewerActivity activity = viewer();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The second save item asks for a folder through SelectFolderActivity, started for a
        // result.
        shadowOf(TestSupport.latestDialog()).clickOnItem(1);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectFolderActivity.class.getName(), intent.getComponent().getClassName());

        // Built from that same intent; tapping position 0 picks the only folder and finishes with
        // a result.
        SelectFolderActivity select = Robolectric.buildActivity(SelectFolderActivity.class, intent).setup().get();
        ((GridView) select.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        // The select screen's result is delivered to the viewer with receiveResult, as the system
        // would do on return.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        // One save raises the folder's count to 1.
        assertEquals(1, FolderDataManager.getFolderDataWithKey(activity, "key_folder_1").count);
        // The download goes into the folder's directory under the same id-based name.
        assertEquals(new File(dir, "abc123.jpg").getPath(), shadowOf(lastDownload()).getDestination().getPath());
    }

    @Test
    public void swipeShowsTheNextImage() {
        SearchViewerActivity activity = viewer();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The viewer shows an image by loading HTML that contains its address, checked through the
        // last loadDataWithBaseURL call.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("/img/a.png"));
        // A fling from x=300 to x=20 with velocity -4000 moves leftward and shows the next image,
        // at index 1.
        activity.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0), -4000, 0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("/img/second.png"));
    }

    @Test
    public void mailSendsTheImageFetchedToTheTemporaryFolder() {
        SearchViewerActivity activity = viewer();
        shadowOf(activity).clickMenuItem(R.id.menu_mail);
        // Mail fetches the image in the background, so the test waits for the send intent to be
        // started.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment is image.jpg in the .tmp folder under home; a non-zero length shows that
        // image bytes were written.
        File attachment = new File(MyUtil.getRootPath(), ".tmp/image.jpg");
        assertEquals(Uri.fromFile(attachment), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(attachment.length() > 0);
    }

    @Test
    public void mailOfAnImageWhoseDownloadBreaksOffSendsNothing() throws Exception {
        // A server that sends the first chunk of the image, then drops the connection.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Reads the request once before answering.
                    socket.getInputStream().read(new byte[4096]);
                    // Sends headers and one ten-byte chunk (size 'a' in hex) with no closing
                    // zero-size chunk, then the socket closes, so the body ends early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // Points the viewer's image addresses at this server before the viewer is built.
            mBase = "http://localhost:" + server.getLocalPort();
            SearchViewerActivity activity = viewer();
            shadowOf(activity).clickMenuItem(R.id.menu_mail);
            // Waits for either outcome, so a wrongly started mail is caught by the asserts below
            // rather than left waiting.
            TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        }
        // An interrupted download shows the communication error and starts no mail.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.communication_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void detailsCopyTheAddressAndOpenThePageInTheAppBrowser() {
        SearchViewerActivity activity = viewer();
        shadowOf(activity).clickMenuItem(R.id.menu_details);
        // Details item 1 copies the image address to the clipboard.
        shadowOf(TestSupport.latestDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mBase + "/img/a.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_details);
        // Details item 3 opens the source page in this app's own browser.
        shadowOf(TestSupport.latestDialog()).clickOnItem(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mBase + "/page.html", intent.getStringExtra("key_request_url"));
    }
}
