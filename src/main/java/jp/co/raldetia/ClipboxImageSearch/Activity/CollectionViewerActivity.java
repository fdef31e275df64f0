/*
 * Shows the image files passed in by the intent one at a time, full screen, and lets the user
 * swipe between them, move the current file to another folder, share it, or open details about
 * where it came from. All state lives in static fields that the activity, its nested fragment and
 * the static helpers share. onCreate clears them and reads the list, start position and folder key
 * from the intent. The fragment's onCreateView then fills in the view fields, and
 * onActivityCreated loads the first image. Flings and the move result change sCurrentPosition and
 * call setImage again, and every image change is followed by invalidateOptionsMenu so the Details
 * item tracks sCurrentImageData.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageData;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageDataManager;
import jp.co.raldetia.ClipboxImageSearch.R;
import jp.co.raldetia.ClipboxImageSearch.Util.Logger;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

public class CollectionViewerActivity extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	
	/**
	 * sCurrentPosition indexes sImageList and the navigation helpers keep it within 0..size-1;
	 * only moveImages can leave it at -1, which onActivityResult clamps.
	 */
	private static List<File> sImageList;
	private static int sCurrentPosition;
	
	/**
	 * sCurrentFolderData stays null when no folder key was given, and moveImages then reads the
	 * source file from the root path itself; sCurrentImageData is looked up again by every
	 * setImage call and may be null.
	 */
	private static FolderData sCurrentFolderData;
	private static ImageData sCurrentImageData;
	
	private static WebView sWebView;
	private static ViewFlipper sViewFlipper;
	
	private static GestureDetector sGestureDetector;
	private static Animation sInFromLeftAnimation, sOutToLeftAnimation, sInFromRightAnimation, sOutToRightAnimation;
	
	private static FrameLayout sProgress;
	/**
	 * Posted with a 500 ms delay once a page finishes loading, so the overlay stays briefly
	 * visible; it reads sProgress when it runs, not when posted.
	 */
	private static Runnable invisibleProgress = new Runnable() {
		
		public void run() {
	    	
			sProgress.setVisibility(View.INVISIBLE);
	    	
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView; overlay mode lets the action
		// bar float over the image, so hiding it does not resize the content.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_collection_viewer);
		
		// The fragment transaction is committed asynchronously, so the fragment's view callbacks
		// run after the static reset below and fill in the view fields it clears.
		if (savedInstanceState == null) {
		
			getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		
		}
		
		// Static fields outlive an activity instance, so values left by an earlier viewer are
		// cleared before this one reads its intent.
		sImageList = null;
		sCurrentFolderData = null;
		sCurrentImageData = null;
		
		sViewFlipper = null;
		sWebView = null;
		
		sGestureDetector = null;
		sInFromLeftAnimation = null;
		sOutToLeftAnimation = null;
		sInFromRightAnimation = null;
		sOutToRightAnimation = null;
		
		sProgress = null;
		
		sCurrentPosition = 0;
		
		
		final ActionBar ACTION_BAR = getActionBar();
		ACTION_BAR.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
		ACTION_BAR.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
		ACTION_BAR.setDisplayHomeAsUpEnabled(true);
		// Clears only the show-home bit, hiding the app icon while the up arrow enabled above
		// stays.
		getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		
		
		final Intent INTENT = getIntent();
		// The extra must hold a serializable List<File>; the position defaults to 0 when absent.
		sImageList = (List<File>) INTENT.getSerializableExtra("key_image_list");
		sCurrentPosition = INTENT.getIntExtra("key_selected_position", 0);
		
		String folderKey = INTENT.getStringExtra("key_folder_id");
		String folderName = getString(R.string.unsorted);
		
		// A null or empty key both leave the title as the unsorted label and sCurrentFolderData
		// null.
		if (folderKey != null && ! folderKey.isEmpty()) {
		
			sCurrentFolderData = FolderDataManager.getFolderDataWithKey(getApplicationContext(), folderKey);
			folderName = sCurrentFolderData.name;
		
		}
		
		setTitle(folderName);
		
		// The detector receives every touch event forwarded from dispatchTouchEvent.
		sGestureDetector = new GestureDetector(getApplicationContext(), this);
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.collection_viewer, menu);
		return super.onCreateOptionsMenu(menu);
	
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		final MenuItem MOVE = menu.findItem(R.id.menu_move);
		final MenuItem MAIL = menu.findItem(R.id.menu_mail);
		final MenuItem DETAILS = menu.findItem(R.id.menu_details);
		
		// All three icons are reset to full opacity on every prepare, then Details alone is dimmed
		// to 100 and disabled when the current image has no ImageData.
		MOVE.getIcon().setAlpha(255);
		MAIL.getIcon().setAlpha(255);
		DETAILS.getIcon().setAlpha(255);
		
		if (sCurrentImageData == null) {
			
			DETAILS.setEnabled(false);
			DETAILS.getIcon().setAlpha(100);
		
		} else {
			
			DETAILS.setEnabled(true);
			DETAILS.getIcon().setAlpha(255);
		
		}
		
		return super.onPrepareOptionsMenu(menu);
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		switch (item.getItemId()) {
		
			case android.R.id.home:
				
				onClickHome();
				break;

			case R.id.menu_move:
			
				onClickMove();
				break;
	
			case R.id.menu_mail:
			
				onClickMail();
				break;
				
			case R.id.menu_details:
			
				onClickDetails();
				break;
		
		}
		
		// The super result is returned for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 2 is the one onClickMove uses; the chosen folder's key arrives as
		// key_selected_folder.
		if (resultCode == RESULT_OK && requestCode == 2) {
			
			final String FOLDER_KEY = intent.getStringExtra("key_selected_folder");
			final FolderData FOLDER_DATA = FolderDataManager.getFolderDataWithKey(getApplicationContext(), FOLDER_KEY);
			
			// moveImages removes the current entry and steps the position back by one. Removing
			// index 0 leaves -1, which is clamped below. An emptied list closes the viewer. The
			// counts change only when the file was moved.
			if (moveImages(getApplicationContext(), FOLDER_DATA.name) == true) {
				
				// The target folder's count is raised and saved; the source count is lowered only
				// when a folder record exists, since unsorted images have none.
				++ FOLDER_DATA.count;
				
				FolderDataManager.setFolderData(getApplicationContext(), FOLDER_DATA);
				
				if (sCurrentFolderData != null) {
				
					-- sCurrentFolderData.count;
					FolderDataManager.setFolderData(getApplicationContext(), sCurrentFolderData);
					
				}
				
			}
			
			if (sImageList.isEmpty() == true) {
			
				finish();
			
			} else {
				
				if (sCurrentPosition < 0) {
					
					sCurrentPosition = 0;
				
				}
				
				// After a move the previous image is shown: for [a, b, c] at position 1, moving b
				// gives [a, c] at position 0, showing a; moving index 0 gives -1, clamped to 0,
				// showing the former second entry.
				setImage(getApplicationContext());
				invalidateOptionsMenu();
			
			}
		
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
		
		// Re-shows an action bar hidden by a single tap once the device is back in portrait;
		// landscape leaves it as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		
			getActionBar().show();
		
		}
		
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// The view hierarchy gets the event first, so the WebView still zooms and scrolls, then
		// the detector sees the same event; the detector's and super's results are ignored and
		// onTouchEvent decides the return value.
		super.dispatchTouchEvent(ev);
		sGestureDetector.onTouchEvent(ev);
		return onTouchEvent(ev);
	
	}
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	
		final float ABS_X = Math.abs(velocityX);
		
		// A fling counts only when it is mostly horizontal and faster than 3000 px/s: velocityX
		// -4000 with velocityY 1000 qualifies, velocityX 2500 does not.
		if (ABS_X > Math.abs(velocityY) && ABS_X > 3000) {
			
			// A finger moving right to left (start x greater than end x) advances to the next
			// image.
			if (e1.getX() > e2.getX()) {
			
				showNextImage(getApplicationContext());
				invalidateOptionsMenu();
			
			} else {
				
				showPreviousImage(getApplicationContext());
				invalidateOptionsMenu();
			
			}
			
			return true;
		
		}
		
		return false;
		
	}
	
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		
		final ActionBar ACTION_BAR = getActionBar();
		
		// Confirmed single taps are not reported for the first tap of a double tap, so double taps
		// do not toggle the bar.
		if (ACTION_BAR.isShowing() == true) {
			
			ACTION_BAR.hide();
			
		} else {
			
			ACTION_BAR.show();
			
		}
		
		return false;
		
	}
	
	
	public void onClickHome() {
		
		final Intent INTENT = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity to the front and finishes the activities above
		// it, this viewer included.
		INTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(INTENT);
		
	}
	
	
	public void onClickMove() {
		
		final Intent INTENT = new Intent(getApplicationContext(), SelectFolderActivity.class);
		startActivityForResult(INTENT, 2);
		
	}
	
	
    public void onClickMail() {
    	
        // Shares the current file as a stream attachment with an image MIME type; the target app
        // is picked by the system.
        final Intent INTENT = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        INTENT.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sImageList.get(sCurrentPosition)));
        INTENT.setType("image/*");
        startActivity(INTENT);
    
    }
    
    
    public void onClickDetails() {
    	
    	// Relies on sCurrentImageData being non-null, which the menu ensures by disabling Details
    	// otherwise.
    	showDetails(this);
    	
    }
	
	
	/**
	 * Owns the viewer layout and is the only code that assigns sViewFlipper, sWebView and
	 * sProgress, so setImage cannot run before onCreateView.
	 */
	public static class PlaceholderFragment extends Fragment {

		
		public PlaceholderFragment() {}

		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			super.onCreateView(inflater, container, savedInstanceState);
			
			final View CONTENTS = inflater.inflate(R.layout.fragment_collection_viewer, container, false);

			sViewFlipper = (ViewFlipper) CONTENTS.findViewById(R.id.view_flipper);
			
			sWebView = (WebView) CONTENTS.findViewById(R.id.web_view);
			sWebView.setHorizontalScrollbarOverlay(true);
			sWebView.setVerticalScrollbarOverlay(true);
			
			// The overlay appears when a page starts loading, hides 500 ms after it finishes, and
			// hides at once on a load error.
			sWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
					super.onPageStarted(view, url, favicon);
					sProgress.setVisibility(View.VISIBLE);
			
				}
		
			    
				@Override
				public void onPageFinished(WebView view, String url) {
				    
					super.onPageFinished(view, url);
					new Handler().postDelayed(invisibleProgress, 500);
			
				}
			    
				
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					
					super.onReceivedError(view, errorCode, description, failingUrl);
					Logger.d("errorCode: " + errorCode + "\n" + description + "\n" + failingUrl);
					sProgress.setVisibility(View.INVISIBLE);
					
				}
				
			});

			// Pinch zoom works without on-screen buttons, and overview mode with a wide viewport
			// lets the page's viewport meta tag limit zoom to between 1x and 3x.
			final WebSettings WEB_SETTINGS = sWebView.getSettings();
			WEB_SETTINGS.setBuiltInZoomControls(true);
			WEB_SETTINGS.setDisplayZoomControls(false);
			WEB_SETTINGS.setLoadWithOverviewMode(true);
			WEB_SETTINGS.setUseWideViewPort(true);
			
			sProgress = (FrameLayout) CONTENTS.findViewById(R.id.progress);
			sProgress.setVisibility(View.INVISIBLE);
			
			return CONTENTS;
		
		}

		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
		
			super.onActivityCreated(savedInstanceState);
			
			sInFromLeftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_in);
			sOutToLeftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_out);
			sInFromRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_in);
			sOutToRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_out);
			
			// Runs after onCreateView and after the activity's onCreate, so both sWebView and
			// sImageList are set by now.
			setImage(getActivity());
		
		}
	
	}
	
	
	/**
	 * Wraps the current file in a page whose img is centred and scaled down to fit both
	 * dimensions; %% yields a literal percent in String.format, and %s takes the file path used as
	 * src.
	 */
	public static void setImage(Context context) {
	
		final String HTML = String.format(
			"<html>\n" +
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
			"</html>", sImageList.get(sCurrentPosition).getParent() + File.separator + sImageList.get(sCurrentPosition).getName());
		
		Logger.d("html:\n" + HTML);
		sWebView.loadDataWithBaseURL("file:///", HTML, "text/html", "UTF-8", null);
		
		final String THUMBNAIL_NAME = sImageList.get(sCurrentPosition).getName();
		final String EXTENSION = "." + MyUtil.getExtension(THUMBNAIL_NAME);
		// The lookup key is the file name after replaceLast removes "." plus its extension with an
		// empty replacement, converted by toHanCode.
		final String KEY = MyUtil.toHanCode(MyUtil.replaceLast(THUMBNAIL_NAME, EXTENSION, ""));
		
		// A null result here is what disables the Details menu item.
		sCurrentImageData = ImageDataManager.getImageDataWithKey(context, KEY);
	
	}
	
	
	/**
	 * Does nothing at position 0; the animations are set before showPrevious so that flip uses
	 * left-in and right-out.
	 */
	private static void showPreviousImage(Context context) {
		
		if (sCurrentPosition > 0) {
			
			-- sCurrentPosition;
			
			setImage(context);
			sViewFlipper.setInAnimation(sInFromLeftAnimation);
			sViewFlipper.setOutAnimation(sOutToRightAnimation);
			sViewFlipper.showPrevious();
		
		}
			
	}
	
	
	private static void showNextImage(Context context) {

		// Stops at the last index; an empty list gives a bound of -1, so nothing moves.
		if (sCurrentPosition < sImageList.size() - 1) {
			
			++ sCurrentPosition;
			
			setImage(context);
			sViewFlipper.setInAnimation(sInFromRightAnimation);
			sViewFlipper.setOutAnimation(sOutToLeftAnimation);
			sViewFlipper.showNext();
		
		}
			
	}
	
	
	private static boolean moveImages(Context context, String folderName) {
	
		// Target is root/folderName/name; each clash adds another prefix, so a.png becomes
		// copy-a.png and then copy-copy-a.png.
		final String MOVED_FOLDER = MyUtil.getRootPath() + File.separator + folderName;
		final String IMAGE_NAME = sImageList.get(sCurrentPosition).getName();
		File movedImage = new File(MOVED_FOLDER, IMAGE_NAME);
		
		while (movedImage.exists() == true) {
			
			final String COPIED_NAME = "copy-" + movedImage.getName();
			movedImage = new File(MOVED_FOLDER, COPIED_NAME);
		
		}
		
		// The source path comes from the current folder's name, not from the File in the list; for
		// unsorted images the prefix is empty, so the file is read from the root path.
		final String FOLDER_NAME_PATH = (sCurrentFolderData != null ? sCurrentFolderData.name : "") + File.separator + IMAGE_NAME;
		final File ORIGIN_IMAGE = new File(MyUtil.getRootPath(), FOLDER_NAME_PATH);
		
		if (ORIGIN_IMAGE.exists() == true && ORIGIN_IMAGE.isDirectory() == false) {
			
			// The renameTo result is not checked; success is judged below by whether the target
			// now exists.
			ORIGIN_IMAGE.renameTo(movedImage);
		
		}
		
		if (movedImage.exists() == true) {
		
			// On success the entry is removed and the position stepped back; on failure the list
			// and position stay untouched.
			sImageList.remove(sCurrentPosition);
			-- sCurrentPosition;
		
		} else {
			
			Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
		
		}
		
		return movedImage.exists();
		
	}
	
	
	static private void showDetails(final Context context) {
		
		// The first dialog row is this info text: content text, pixel size and image URL.
		final String INFO =
				sCurrentImageData.contentNoFormatting + "\n" +
				sCurrentImageData.width + " x " + sCurrentImageData.height + "\n" +
				"\n" + sCurrentImageData.unescapedUrl + "\n";

		final List<String> ITEMS = new ArrayList<String>();
		ITEMS.add(INFO);
		ITEMS.add(context.getString(R.string.copy_image_url));
		ITEMS.add(context.getString(R.string.open_outside_browser));
		ITEMS.add(context.getString(R.string.open_in_app_browser));
		
		new AlertDialog.Builder(context)
		.setNegativeButton(R.string.cancel, null)
		.setItems(ITEMS.toArray(new String[0]), new DialogInterface.OnClickListener() {
			
			public void onClick(final DialogInterface DIALOG, final int WHICH) {
			
				Intent intent;
				
				// Indexes follow ITEMS order; tapping the info row (0) falls to default and only
				// closes the dialog.
				switch (WHICH) {
				
					case 1:
						
						// Copies the image URL to the clipboard as a URI-list clip labelled
						// text_data.
						final ClipData.Item ITEM = new ClipData.Item(sCurrentImageData.unescapedUrl);
					    final String[] MIMETYPES = new String[1];
						MIMETYPES[0] = ClipDescription.MIMETYPE_TEXT_URILIST;
					    final ClipData CLIP_DATA = new ClipData(new ClipDescription("text_data", MIMETYPES), ITEM);
					    final ClipboardManager CLIPBOARD_MANAGER = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					    
					    CLIPBOARD_MANAGER.setPrimaryClip(CLIP_DATA);
						break;
						
					case 2:
						
						// Opens the page the image came from in an external app, whereas case 3
						// opens the same URL in BrowserActivity.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sCurrentImageData.originalContextUrl));
						context.startActivity(intent);
						break;
						
					case 3:
						
						intent = new Intent(context, BrowserActivity.class);
						intent.putExtra("key_request_url", sCurrentImageData.originalContextUrl);
						context.startActivity(intent);
						break;
						
					default:
						
						break;
				
				}
				
			}
			
		}).show();
	
	}


	/**
	 * dispatchTouchEvent ignores the detector's result, so the false returned here and by the
	 * other unused callbacks only means these gestures trigger nothing; only fling and confirmed
	 * single tap act.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		return false;

	}

	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		
		return false;

	}

	
	@Override
	public boolean onDown(MotionEvent e) {
		
		return false;

	}

	
	@Override
	public void onLongPress(MotionEvent e) {
		
		// Nothing todo.

	}

	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		return false;

	}

	
	@Override
	public void onShowPress(MotionEvent e) {
		
		// Nothing todo.

	}

	
	/**
	 * Single taps are handled in onSingleTapConfirmed instead, so a tap that becomes a double tap
	 * is not acted on here.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;

	}
	
	
}
