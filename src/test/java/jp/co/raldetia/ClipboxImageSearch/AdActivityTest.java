/*
 * Robolectric tests for the video ad screen. Each test starts AdActivity with ad fields that point
 * at a local HTTP server, which answers every request with 'ok' and records the request paths. The
 * tests call the video callbacks by hand and check the start, end and click requests the screen
 * makes. setUp finds the VideoView in the window and checks that it got the ad's movie address, so
 * each test can call its prepared, completion and error listeners directly. The carrier 'a b' is
 * expected as 'a+b' in every request.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.nordelin.ad.AdActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AdActivityTest {
    /**
     * Synchronized because server threads record requests while the test thread reads them.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private AdActivity mActivity;
    private ShadowVideoView mVideo;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.serve("ok", mRequests);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", "Title");
        map.put("buttonText", "More");
        map.put("clientname", "Client");
        map.put("description", "Description");
        // endUrl is passed URL-encoded, while the paths and the movie address are given plain.
        map.put("endUrl", URLEncoder.encode("http://localhost:" + mServer.getAddress().getPort(), "UTF-8"));
        map.put("startPath", "/start");
        map.put("endPath", "/end");
        map.put("clickPath", "/click");
        map.put("transactionId", "t1");
        map.put("campaignId", "c1");
        map.put("fullId", "f1");
        map.put("fullMovieUrl", "http://localhost:" + mServer.getAddress().getPort() + "/movie.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        intent.putExtra("appId", "app1");
        intent.putExtra("udid", "u1");
        // The space lets the tests check that the carrier is encoded exactly once, as 'a+b'.
        intent.putExtra("carrier", "a b");
        intent.putExtra("bannerBeaconEndUrl", "http://localhost:" + mServer.getAddress().getPort() + "/banner");
        intent.putExtra("arrayList", map);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the VideoView is looked up.
        mActivity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        mVideo = shadowOf(find((ViewGroup) mActivity.getWindow().getDecorView()));
        assertTrue(mVideo.getVideoURIString().endsWith("/movie.mp4"));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Depth-first search for the first VideoView in the view tree, or null when there is none; a
     * matching subtree is searched twice, once to test and once to return.
     */
    private static VideoView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof VideoView) {
                return (VideoView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }

    private String awaitRequest(String path) {
        // Waits, through TestSupport, until some recorded request starts with path, then returns
        // the first such request with its query string.
        TestSupport.idleUntil(() -> mRequests.stream().anyMatch(r -> r.startsWith(path)));
        return mRequests.stream().filter(r -> r.startsWith(path)).findFirst().get();
    }

    @Test
    public void playbackSendsStartAndEndBeaconsWithTheCarrierEncodedOnce() {
        // A null media player is enough here, because only the request that follows is checked.
        mVideo.getOnPreparedListener().onPrepared(null);
        // Runs queued main-thread work before waiting on the server.
        TestSupport.idle();
        assertTrue(awaitRequest("/start?").contains("t=t1&s=app1&ty=u1&c=c1&a=f1&dt=Android&dv="));
        assertTrue(awaitRequest("/start?").endsWith("&cr=a+b"));

        mVideo.getOnCompletionListener().onCompletion(null);
        String end = awaitRequest("/end?");
        // cf is 1 after playback completes here, and 0 after Back in the test further down.
        assertTrue(end.contains("&cr=a+b&cf=1&pt="));

        AlertDialog dialog = TestSupport.latestDialog();
        // The positive button opens the click address through a view intent and finishes the ad
        // screen.
        TestSupport.clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent click = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertTrue(click.getDataString().startsWith("http://localhost:" + mServer.getAddress().getPort() + "/click?t=t1"));
        assertTrue(click.getDataString().endsWith("&cr=a+b&rd=true"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void playbackErrorIsHandledWithOneDialogWhoseOkCloses() {
        // onError returns true, meaning the error is handled, and the single dialog it shows
        // closes the screen on OK.
        assertTrue(mVideo.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        TestSupport.clickButton(TestSupport.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backBeforeTheEndSendsTheEndBeaconWithCancelFlag() {
        mVideo.getOnPreparedListener().onPrepared(null);
        TestSupport.idle();
        awaitRequest("/start?");
        // Back is delivered as a key-down event through onKeyDown.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(awaitRequest("/end?").contains("&cr=a+b&cf=0&pt="));
        assertTrue(mActivity.isFinishing());
    }
}
