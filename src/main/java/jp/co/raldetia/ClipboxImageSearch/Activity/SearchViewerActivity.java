/*
 * Shows one image at a time from a list passed in the launching Intent, drawn full-screen in a
 * WebView, and moves through the list with fast horizontal flings. It also offers save, mail and
 * detail actions from the action bar. All shared state sits in static fields: onCreate resets them
 * and fills the list, position and title from the Intent, the fragment's onCreateView binds the
 * views, and its onActivityCreated loads the slide animations and draws the first image, so every
 * static helper depends on that order. Saving goes straight to disk or first through
 * SelectFolderActivity (request code 2, handled in onActivityResult). Mailing downloads the image
 * on a worker thread to a temp file and hands it to the main thread through a Handler.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageData;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageDataManager;
import jp.co.raldetia.ClipboxImageSearch.R;
import jp.co.raldetia.ClipboxImageSearch.Util.Logger;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

public class SearchViewerActivity extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Read from the Intent extra "key_image_list" and indexed by sCurrentPosition in every static
     * helper; the launcher must supply it, because setImage indexes it without a null check.
     */
    private static List<ImageData> sImageDataList;

    /**
     * Index of the shown image; the swipe methods keep it within 0 to size - 1.
     */
    private static int sCurrentPosition;
    /**
     * These views are assigned in PlaceholderFragment.onCreateView and stay null until then, so
     * nothing may draw or flip before the fragment's view exists.
     */
    private static ViewFlipper sViewFlipper;
    private static WebView sWebView;
    private static GestureDetector sGestureDetector;

    /**
     * Loaded in onActivityCreated; the left-in/right-out pair animates a step back and the
     * right-in/left-out pair a step forward.
     */
    private static Animation sInFromLeftAnimation;
    private static Animation sOutToLeftAnimation;
    private static Animation sInFromRightAnimation;
    private static Animation sOutToRightAnimation;

    /**
     * sSplash is shown after a save and hidden again by onClickOk; sProgress covers the image
     * while the WebView loads.
     */
    private static FrameLayout sSplash;
    private static FrameLayout sProgress;

    /**
     * Written by the worker thread in AttachmentRunnable and read by AttachmentHandler on the main
     * thread; null means no usable file.
     */
    private static File sAttachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView or Android throws; the overlay mode lets
        // the action bar float over the image, so hiding it does not resize the content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_search_viewer);
        // On recreation the FragmentManager restores the existing fragment itself, so adding here
        // only on first creation avoids stacking a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }

        // Static fields outlive an activity instance, so they are cleared here so that a new
        // instance does not see the previous one's views, list or attachment.
        sImageDataList = null;
        sViewFlipper = null;
        sWebView = null;
        sGestureDetector = null;

        sInFromLeftAnimation = null;
        sOutToLeftAnimation = null;
        sInFromRightAnimation = null;
        sOutToRightAnimation = null;

        sSplash = null;
        sProgress = null;

        sAttachment = null;

        sCurrentPosition = 0;

        final ActionBar actionBar = getActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));

        actionBar.setDisplayHomeAsUpEnabled(true);
        // Clears only the DISPLAY_SHOW_HOME bit (it is used as the mask), hiding the home icon
        // while keeping the up arrow enabled above.
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        final Intent fromIntent = getIntent();
        sImageDataList = (List<ImageData>) fromIntent.getSerializableExtra("key_image_list");
        // Falls back to the first image when no position extra is given.
        sCurrentPosition = fromIntent.getIntExtra("key_selected_position", 0);
        setTitle(fromIntent.getStringExtra("key_search_word"));

        // Because this activity also implements OnDoubleTapListener, the detector registers it for
        // tap callbacks too, which is what makes onSingleTapConfirmed fire.
        sGestureDetector = new GestureDetector(getApplicationContext(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * この関数は option menu が表示されるときに呼ばれる
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared and puts all three icons back at full opacity (alpha
        // 255 of 255).
        final MenuItem save = menu.findItem(R.id.menu_save);
        final MenuItem mail = menu.findItem(R.id.menu_mail);
        final MenuItem details = menu.findItem(R.id.menu_details);

        save.getIcon().setAlpha(255);
        mail.getIcon().setAlpha(255);
        details.getIcon().setAlpha(255);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each branch only starts its action; the method still returns the superclass result
        // rather than marking the item handled.
        switch (item.getItemId()) {
            case R.id.menu_save:
                onClickSave();
                break;
            case R.id.menu_mail:
                onClickMail();
                break;
            case R.id.menu_details:
                onClickDetails();
                break;
            case android.R.id.home:
                onClickHome();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the one passed in onClickSave; the folder's count is raised and stored before
        // the image is saved under that folder's name.
        if (resultCode == RESULT_OK && requestCode == 2) {
            final String folderKey = data.getStringExtra("key_selected_folder");
            final FolderData folderData = FolderDataManager.getFolderDataWithKey(getApplicationContext(), folderKey);
            folderData.count++;
            FolderDataManager.setFolderData(getApplicationContext(), folderData);
            saveImage(getApplicationContext(), folderData.name);
        }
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A single tap may have hidden the action bar; turning to portrait brings it back, while
        // landscape leaves it as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActionBar().show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The superclass runs first so the WebView still gets pinch-zoom and scrolling, then the
        // detector sees the same event for flings and taps; the result comes from onTouchEvent,
        // not from either of those.
        super.dispatchTouchEvent(event);
        sGestureDetector.onTouchEvent(event);
        return onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts only when horizontal speed beats vertical speed and exceeds 3000 pixels
        // per second. Example: velocityX -4000, velocityY 1000 gives absX 4000, which passes both
        // tests; velocityX 2500 is ignored.
        final float absX = Math.abs(velocityX);
        final float absY = Math.abs(velocityY);

        if (absX > absY && absX > 3000) {
            // e1 is the down event, so a finger moving right to left ends at a smaller x than it
            // started.
            if (e1.getX() > e2.getX()) {
                // 右から左へのスワイプのときに実行する処理
                showNextImage();
            } else {
                // 左から右へのスワイプのときに実行する処理
                showPreviousImage();
            }

            // The value goes back to the detector, whose own result dispatchTouchEvent does not
            // use.
            return true;
        }

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Fires only for a tap that is not part of a double tap, so double-tapping to zoom does
        // not toggle the bar.
        final ActionBar actionBar = getActionBar();

        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    private static void setImage() {
        // The image is centred by absolute positioning with auto margins and shrunk to fit by the
        // 100% limits (written %% because of String.format). The viewport allows pinch zoom from
        // 1.0 to 3.0, and the URL is HTML-encoded so quotes or ampersands cannot break the src
        // attribute.
        final String html = String.format("<html>\n" +
                                          "<head>\n" +
                                          "<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=3.0, minimum-scale=1.0, user-scalable=yes\">\n" +
                                          "<style type=\"text/css\">\n" +
                                          "img {\n" +
                                          "   position:absolute;\n" +
                                          "   top:0;\n" +
                                          "   bottom:0;\n" +
                                          "   left:0;\n" +
                                          "   right:0;\n" +
                                          "   margin:auto;\n" +
                                          "   max-width:100%%;\n" +
                                          "   max-height:100%%;\n" +
                                          "}\n" +
                                          "</style>\n" +
                                          "</head>\n" +
                                          "<body bgcolor=\"#000000\">\n" +
                                          "   <img src=\"%s\">\n" +
                                          "</body>\n" +
                                          "</html>",
                                          TextUtils.htmlEncode(sImageDataList.get(sCurrentPosition).unescapedUrl));
        Logger.d("html:\n" + html);
        // Loads the page from the string; the WebViewClient set in the fragment toggles the
        // progress overlay around this load.
        sWebView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);
    }

    /**
     * Does nothing at the first image; otherwise it steps back, redraws, then flips with the
     * slide-from-left animation pair.
     */
    private static void showPreviousImage() {
        if (sCurrentPosition > 0) {
            --sCurrentPosition;
            setImage();
            sViewFlipper.setInAnimation(sInFromLeftAnimation);
            sViewFlipper.setOutAnimation(sOutToRightAnimation);
            sViewFlipper.showPrevious();
        }
    }

    /**
     * Bounded by size - 1: with five images, position 4 stays put.
     */
    private static void showNextImage() {
        if (sCurrentPosition < sImageDataList.size() - 1) {
            ++sCurrentPosition;
            setImage();
            sViewFlipper.setInAnimation(sInFromRightAnimation);
            sViewFlipper.setOutAnimation(sOutToLeftAnimation);
            sViewFlipper.showNext();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the task,
     * returning to it instead of stacking a new copy.
     */
    public void onClickHome() {
        final Intent toIntent = new Intent(getApplicationContext(), MainActivity.class);
        toIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(toIntent);
    }

    public void onClickSave() {
        // The order of the list matters: index 0 and index 1 are matched by the switch in the
        // click listener below.
        final List<String> selectSaveLocation = new ArrayList<String>();
        selectSaveLocation.add(getString(R.string.save_now));
        selectSaveLocation.add(getString(R.string.folder));

        new AlertDialog.Builder(SearchViewerActivity.this)
                .setTitle(R.string.select_save_location)
                .setNegativeButton(R.string.cancel, null)
                .setItems(selectSaveLocation.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent toIntent = null;
                        switch (which) {
                            case 0:
                                // An empty folder name makes the target the base directory itself,
                                // followed by a trailing separator.
                                saveImage(getApplicationContext(), "");
                                break;
                            case 1:
                                toIntent = new Intent(getApplicationContext(), SelectFolderActivity.class);
                                // Result code 2 is picked up by onActivityResult, which then calls
                                // saveImage with the chosen folder.
                                startActivityForResult(toIntent, 2);
                                break;
                        }
                    }
                })
                .show();
    }

    private static void saveImage(final Context context, final String folderName) {
        // A fresh ImageData is filled field by field from the shown item and stored. The download
        // is then named after the image id, so id "abc" becomes "abc.jpg".
        final ImageData imageData = new ImageData();
        imageData.width = sImageDataList.get(sCurrentPosition).width;
        imageData.height = sImageDataList.get(sCurrentPosition).height;
        imageData.imageId = sImageDataList.get(sCurrentPosition).imageId;
        imageData.unescapedUrl = sImageDataList.get(sCurrentPosition).unescapedUrl;
        imageData.originalContextUrl = sImageDataList.get(sCurrentPosition).originalContextUrl;
        imageData.contentNoFormatting = sImageDataList.get(sCurrentPosition).contentNoFormatting;
        imageData.tbUrl = sImageDataList.get(sCurrentPosition).tbUrl;
        ImageDataManager.setImageData(context, imageData);
        MyUtil.downloadStart(context, imageData.unescapedUrl, imageData.imageId + ".jpg", ".ClipboxImageSearch" + File.separator + folderName);
        // The splash appears as soon as the download is requested, not when it ends; onClickOk
        // hides it.
        sSplash.setVisibility(View.VISIBLE);
    }

    public void onClickMail() {
        // The network read runs off the main thread; the application context is passed so the
        // worker does not hold the activity.
        new Thread(new AttachmentRunnable(getApplicationContext())).start();
    }

    /**
     * Built in AttachmentRunnable's constructor, which runs on the main thread from onClickMail.
     * The Handler therefore binds to the main looper, and handleMessage may show a toast and start
     * an activity.
     */
    private static class AttachmentHandler extends Handler {
        private Context mContext;

        private AttachmentHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // A failed or broken-off download leaves no attachment, so no mail is started.
            if (sAttachment == null) {
                Toast.makeText(mContext, R.string.communication_error, Toast.LENGTH_SHORT).show();
                return;
            }
            final Intent mailTo = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            mailTo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sAttachment));
            mailTo.setType("image/*");
            // NEW_TASK is required because mContext is the application context, not an activity.
            mailTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mailTo);
        }
    }

    private static class AttachmentRunnable implements Runnable {
        private Handler mAttachmentHandler;

        private AttachmentRunnable(Context context) {
            mAttachmentHandler = new AttachmentHandler(context);
        }

        @Override
        public void run() {
            // Cleared first so a failed download leaves null instead of a file from an earlier
            // mail.
            sAttachment = null;
            try {
                sAttachment = createAttachment();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Sent on success and on failure alike; the handler decides from sAttachment.
            mAttachmentHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Always writes to the same .tmp/image.jpg under the root path. createNewFile does nothing if
     * the file exists, and the FileOutputStream truncates it, so each mail replaces the previous
     * image. mkdir creates only the last level.
     */
    private static File createAttachment() throws IOException {
        final File dir = new File(MyUtil.getRootPath(), ".tmp");
        if (!dir.exists()) dir.mkdir();
        final File attachment = new File(dir.getPath(), "image.jpg");
        attachment.createNewFile();

        // Copies the current image in 1024-byte chunks until read returns -1. Example: a 2500-byte
        // image is read as 1024, 1024 and 452 bytes.
        InputStream is = new URL(sImageDataList.get(sCurrentPosition).unescapedUrl).openStream();
        OutputStream os = new FileOutputStream(attachment.getPath());
        try {
            final byte[] buff = new byte[1024];
            int length;
            while ((length = is.read(buff)) > 0) {
                os.write(buff, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so AttachmentRunnable leaves sAttachment null; finally closes
            // both streams either way.
            throw e;
        } finally {
            is.close();
            os.close();
        }

        return attachment;
    }

    public void onClickDetails() {
        showDetails(this);
    }

    private static void showDetails(final Context context) {
        // This text becomes the first dialog item; tapping it (index 0) matches no case and just
        // closes the dialog, while indexes 1 to 3 map to the cases below.
        final String details = sImageDataList.get(sCurrentPosition).contentNoFormatting + "\n" +
                               sImageDataList.get(sCurrentPosition).width + " x " + sImageDataList.get(sCurrentPosition).height + "\n\n" +
                               sImageDataList.get(sCurrentPosition).unescapedUrl + "\n";

        final List<String> detailsList = new ArrayList<String>();
        detailsList.add(details);
        detailsList.add(context.getString(R.string.copy_image_url));
        detailsList.add(context.getString(R.string.open_outside_browser));
        detailsList.add(context.getString(R.string.open_in_app_browser));

        new AlertDialog.Builder(context)
                .setNegativeButton(R.string.cancel, null)
                .setItems(detailsList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page the image came from, used by cases 2 and 3; case 1 copies the
                        // image URL instead.
                        final String originalContextUrl = sImageDataList.get(sCurrentPosition).originalContextUrl;
                        switch (which) {
                            case 1:
                                final ClipData.Item item = new ClipData.Item(sImageDataList.get(sCurrentPosition).unescapedUrl);
                                final String[] clipDescription = new String[1];
                                clipDescription[0] = ClipDescription.MIMETYPE_TEXT_URILIST;
                                // The clip carries the image URL as a URI-list item with the label
                                // "text_data".
                                final ClipData clipData = new ClipData(new ClipDescription("text_data", clipDescription), item);
                                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(clipData);
                                break;
                            case 2:
                                // ACTION_VIEW lets an outside app handle the page URL.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(originalContextUrl)));
                                break;
                            case 3:
                                final Intent toBrowserActivity = new Intent(context, BrowserActivity.class);
                                // BrowserActivity reads the page URL from "key_request_url".
                                toBrowserActivity.putExtra("key_request_url", originalContextUrl);
                                context.startActivity(toBrowserActivity);
                                break;
                        }
                    }
                })
                .show();
    }

    public void onClickOk(View v) {
        // Hides the splash that saveImage made visible.
        sSplash.setVisibility(View.INVISIBLE);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Fragments need a public no-argument constructor so the system can recreate them.
         */
        public PlaceholderFragment() {
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            final View rootView = inflater.inflate(R.layout.fragment_search_viewer, container, false);

            // Stored in the activity's statics so its static helpers can reach these views.
            sViewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);

            sWebView = (WebView) rootView.findViewById(R.id.web_view);
            sWebView.setHorizontalScrollbarOverlay(true);
            sWebView.setVerticalScrollbarOverlay(true);
            sWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Shown when a load starts; hidden 500 ms after it finishes or at once on
                    // error.
                    sProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // WebViewClient callbacks run on the main thread, so this Handler posts back
                    // to it.
                    new Handler().postDelayed(invisibleProgress, 500);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Logger.d("errorCode: " + errorCode + "\n" + description + "\n" + failingUrl);
                    sProgress.setVisibility(View.INVISIBLE);
                }
            });
            final WebSettings webSettings = sWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            sProgress = (FrameLayout) rootView.findViewById(R.id.progress);
            sProgress.setVisibility(View.INVISIBLE);

            sSplash = (FrameLayout) rootView.findViewById(R.id.splash);

            final WebView adSquare = (WebView) rootView.findViewById(R.id.ad_square);
            adSquare.setBackgroundColor(Color.TRANSPARENT);
            adSquare.setHorizontalScrollbarOverlay(true);
            adSquare.setVerticalScrollbarOverlay(true);
            adSquare.setInitialScale(1);
            adSquare.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only the ad page itself loads inside the view; any other URL, such as a
                    // tapped ad link, opens in an outside app, and returning true cancels it in
                    // the view.
                    if (!url.equals("http://ads.viewer-app.example/android/ad/ad_complete.html")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
            final WebSettings webSettingsAdSquare = adSquare.getSettings();
            webSettingsAdSquare.setBuiltInZoomControls(true);
            // No cache, so the ad is fetched fresh each time.
            webSettingsAdSquare.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettingsAdSquare.setDisplayZoomControls(false);
            webSettingsAdSquare.setJavaScriptEnabled(true);
            webSettingsAdSquare.setLoadWithOverviewMode(true);
            webSettingsAdSquare.setUseWideViewPort(true);
            // Without a connection the ad view is GONE, so it takes no space.
            if (MyUtil.isOnline(getActivity())) {
                adSquare.loadUrl("http://ads.viewer-app.example/android/ad/ad_complete.html");
                adSquare.setVisibility(View.VISIBLE);
            } else {
                adSquare.setVisibility(View.GONE);
            }

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Runs after the activity's onCreate and after onCreateView, so the list, position and
            // views are all set before setImage draws the first image.
            sInFromLeftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_in);
            sOutToLeftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_out);
            sInFromRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_in);
            sOutToRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_out);

            setImage();
        }
    }

    /**
     * Reads sProgress when it runs, so it hides whichever progress view the current fragment
     * bound.
     */
    private static Runnable invisibleProgress = new Runnable() {
        @Override
        public void run() {
            sProgress.setVisibility(View.INVISIBLE);
        }
    };
}
