/*
 * Plays a video ad with its detail page below, and reports viewing and clicks over HTTP. onCreate
 * reads IDs from the launch intent and a string map of URL-encoded ad fields, builds the whole
 * view tree in code, and streams the movie only when a network is active. When playback starts, a
 * start beacon is posted with a delay. Completion, the back key, the back button and leaving the
 * app each send an end beacon, whose cf and pt values say whether viewing was cut short and where
 * it stopped. The flags isFull, didMovieEnd and userleave are shared by the listeners and decide
 * which path each event takes.
 */
package com.nordelin.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * All listeners are anonymous inner classes, so every callback reads and writes the same fields
 * below. Nothing is restored on recreation, because onCreate passes savedInstanceState only to the
 * base class.
 */
public class AdActivity extends Activity {
	
	/**
	 * Launch values copied from the intent extras in onCreate. There, carrier is replaced by its
	 * URL-encoded form, and every query uses that form.
	 */
	private String appId;	
	private String udid;
	private String carrier;
	/**
	 * When userleave is set, this address is sent unchanged as the end beacon instead of a built
	 * one.
	 */
	private String bannerBeaconEndUrl;
	/**
	 * Decoded from the map in onCreate. The completion dialog uses title as its heading and
	 * buttonText as its message.
	 */
	private String title;
	private String buttonText;

	//離脱判定
	private boolean userleave = false;
	//全画面表示判定
	private boolean isFull = false;
	//再生終了判定
	private boolean didMovieEnd = false;
	/**
	 * The Handler is created together with the Activity on the main thread, so beaconStartTask
	 * runs there and can read the VideoView.
	 */
	private final Handler handler = new Handler();
	/**
	 * Used twice: as the debounce window for video taps and as the delay between playback start
	 * and the start beacon.
	 */
	private static final long TAP_DELAY = 1000L; // タップ禁止時間(ms)
	/**
	 * Static, so the last toggle time outlives this screen and is shared by every instance. It
	 * starts at 0, so the first tap always passes the debounce.
	 */
	private static long tapTime;
	/**
	 * The Activity itself, used as the dialog context and for the network checks, including the
	 * one made from the beacon task's worker thread.
	 */
	private Context me;
	
	/**
	 * mainLayout stacks frameLayout (video, spinner and replay image) above a scroll view that
	 * holds the ad details.
	 */
	private LinearLayout mainLayout;
	private FrameLayout frameLayout;
	private RelativeLayout rlForVideo;
	private VideoView videoView;
	private ProgressBar progressbar;
	/**
	 * Replay image laid over the video. Its touch handler restarts playback only after a full
	 * play.
	 */
	private ImageView loadButtonView;
	private ImageView imageView;
	
	/**
	 * Ad fields from the extra named "arrayList". Text and address values are URL-decoded where
	 * they are used.
	 */
	private HashMap<String, String> hashmap;
	/**
	 * Right and bottom edges captured when a video tap enters full screen, and restored on exit.
	 * They stay 0 until the first such tap.
	 */
	private float videoWidth;
  	private float videoHeight;
  	/**
  	 * Last reported playback position in whole seconds, as computed in beaconEnd.
  	 */
  	private float viewableTime;
  	
  	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Fullscreen is set on the window before any content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This request must come before setContentView. Android throws if a feature is requested
		// after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		me = this;
		// Image for the replay overlay, fetched in the background further down.
		String img = "http://cdn.example/playbutton.png";
		
		Intent intent =	getIntent();
    	appId = intent.getStringExtra("appId"); // アプリID
    	udid = intent.getStringExtra("udid"); // UDID
    	carrier = intent.getStringExtra("carrier"); // キャリア情報
    	bannerBeaconEndUrl = intent.getStringExtra("bannerBeaconEndUrl"); // Banner End URL
    	
    	// Unchecked cast. Every later lookup assumes the sender put a String-to-String HashMap
    	// under this name.
    	hashmap = (HashMap<String, String>) intent.getSerializableExtra("arrayList");
    	try {
			// The carrier is encoded once here for every beacon and click address.
			carrier = URLEncoder.encode(carrier,"UTF-8");

			// title and buttonText are decoded once here, because the completion dialog reads the
			// fields rather than the map.
			title = URLDecoder.decode(hashmap.get("title"),"utf-8");
		} catch (UnsupportedEncodingException e1) {
	
		}	
		    	
		try {
			buttonText = URLDecoder.decode(hashmap.get("buttonText"),"utf-8");
		} catch (UnsupportedEncodingException e1) {

		}	

		
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));
		// The root is attached first; children added later still appear, because the view tree is
		// built before the first layout pass.
		setContentView(mainLayout);
		
		// Parent of the VideoView. Full-screen mode swaps the video's RelativeLayout params inside
		// it.
		rlForVideo = new RelativeLayout(this);
		rlForVideo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		videoView = new VideoView(this);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		// Runs each time playback reaches the end, including after a replay, so every full play
		// sends its own end beacon.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			
			 public void onCompletion(MediaPlayer mp) {
				 //ネット接続判定
			    boolean blnCurCon = isNetworkConnected(me);
				    // Without a network nothing happens here. didMovieEnd stays false, so a later
				    // exit still reports a cancelled view with the stopping position.
				    if (blnCurCon){
				    	didMovieEnd = true;
						loadButtonView.setVisibility(ImageView.VISIBLE);
						// Passing false gives cf=1, the completed-view form of the end beacon.
						// userleave is still false here, so the full URL is built.
						beaconEnd(false);
						
				    	AlertDialog.Builder builder = new AlertDialog.Builder(me);
				    	builder.setTitle(title);
				    	builder.setMessage(buttonText);
				    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
					    			String endUrl = null;
					    			try {
					    				endUrl = URLDecoder.decode(hashmap.get("endUrl"), "UTF-8");
					  		   		}catch(UnsupportedEncodingException e){}
									// Click address: the decoded endUrl base plus clickPath and
									// the shared tracking fields. rd=true appears only on click
									// addresses, never on beacons.
									Uri uri = Uri.parse(String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
											endUrl,
											hashmap.get("clickPath"),
											hashmap.get("transactionId"), 	// トランザクションID
											appId, 							// アプリID
											udid, 							// UDID
											hashmap.get("campaignId"), 		// キャンペーンID
											hashmap.get("fullId"),			// フルスクリーンID
											"Android",						// OS
											Build.VERSION.RELEASE,			// OSバージョン
											carrier                        // キャリア情報
											));
									
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
									// Calls the overridden finish, which also drops a start beacon
									// that has not fired yet.
									finish();
				    		}
				    	});
				    	// Cancel only closes the dialog. The replay image stays visible, so the
				    	// user can watch again.
				    	builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
	
							public void onClick(DialogInterface dialog, int which) {
							}
				    		
				    	});
				    	builder.setCancelable(true);
				    	AlertDialog alert = builder.create();
				    	alert.show();
					}
				 } 
		}
		);
		
		// Fires once the stream is ready. It hides the spinner and starts playback without waiting
		// for a tap.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
            	progressbar.setVisibility(View.INVISIBLE);
            	try{
            		videoView.start();
            		// The start beacon fires one second after playback begins. If the screen
            		// finishes within that second, the callback is removed and no start beacon is
            		// sent.
            		handler.postDelayed(beaconStartTask, TAP_DELAY);

            	}catch (Exception e){
            		//アラート
		    		loadButtonView.setVisibility(ImageView.VISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(me);
					builder.setTitle("再生出来ませんでした");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								finish();
								
			    		}
			    	});
					builder.setCancelable(true);
			    	AlertDialog alert = builder.create();
			    	alert.show();
		    	}
            }
        });
		
		// Playback errors show a dialog whose OK button closes the screen without sending any
		// beacon.
		videoView.setOnErrorListener(new OnErrorListener(){
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				loadButtonView.setVisibility(ImageView.VISIBLE);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(me);
				builder.setTitle("インターネットに接続されていません");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int which) {
							finish();
	
							
					}
					
		    	});
				builder.setCancelable(true);
		    	AlertDialog alert = builder.create();
		    	alert.show();
		    	// Returning true marks the error as handled, so VideoView shows no second dialog and
		    	// calls no completion, which would send the completed-playback beacon.
		    	return true;
				}
				
			 });
		
		// A tap on the video toggles between inline and full-screen mode. The device orientation
		// is switched with it.
		videoView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
			// タッチアップのみイベント発生
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// タッチ禁止時間内なら処理しない
	                long EvTime = System.currentTimeMillis();	   
	                // Example: a toggle at 4,500 ms and a tap at 5,000 ms differ by 500 ms, which
	                // is under 1,000, so the tap is ignored. Returning false leaves that event
	                // unconsumed.
	                if (EvTime - tapTime < TAP_DELAY) {
	                    return false;
	                }

		        
			        if(isFull == false){
							isFull = true;
							// Fills the parent and pins all four edges, so the video covers
							// rlForVideo while the landscape orientation is requested.
							RelativeLayout.LayoutParams rlImageButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
			    			rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

							videoView.setLayoutParams(rlImageButtonLp);
							
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							
							// Read right after the params change, before the next layout pass
							// runs. The edges are therefore still those of the inline view, and
							// the exit path restores them.
							videoWidth  = videoView.getRight();
				        	videoHeight = videoView.getBottom();
				        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				        	// The debounce clock is updated only when a toggle actually happens,
				        	// in both branches.
				        	tapTime = EvTime;
			      }else{
					  
			    	  	isFull = false;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					  	RelativeLayout.LayoutParams rlImageButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			    	  							
						rlImageButtonLp.addRule(RelativeLayout.ALIGN_BASELINE);
						rlImageButtonLp.addRule(RelativeLayout.ALIGN_BOTTOM);
						rlImageButtonLp.addRule(RelativeLayout.ALIGN_LEFT);
						rlImageButtonLp.addRule(RelativeLayout.ALIGN_RIGHT);

						// The view is first forced back to the stored inline bounds. Then it gets
						// a wrap-content height for the next layout pass.
						videoView.layout(videoView.getLeft(), videoView.getTop(), (int)videoWidth, (int)videoHeight);
						videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
						tapTime = EvTime;
			      }
				} 
				// Returning true for every action, including the press, keeps the gesture coming
				// to this listener. It also stops the VideoView's own touch handling from running.
				return true;
		
			}      
		});
					
        // Offline, no URI is set, so onPrepared never fires: the spinner stays up until the
        // dialog's OK closes the screen.
        if (isNetworkConnected(me)){
        	videoView.setVideoURI(Uri.parse(hashmap.get("fullMovieUrl")));
        }else{
        	//AlertDialog
	    	AlertDialog.Builder builder = new AlertDialog.Builder(me);
			builder.setTitle("インターネットに接続されていません");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
						finish();

						
				}
				
	    	});
			builder.setCancelable(true);
	    	AlertDialog alert = builder.create();
	    	alert.show();
        	
        }
			
        RelativeLayout.LayoutParams rlImageButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
    	
    	videoView.setLayoutParams( rlImageButtonLp );
    	rlForVideo.addView(videoView);
    	
    	// FrameLayout draws children in the order they are added: video first, then the spinner,
    	// then the replay image on top.
    	frameLayout = new FrameLayout(this);
    	frameLayout.addView(rlForVideo, new LinearLayout.LayoutParams(
    	LayoutParams.FILL_PARENT, 
    	LayoutParams.FILL_PARENT)); 
    	
    	
    	// Indeterminate spinner centred over the video, hidden in onPrepared.
    	progressbar = new ProgressBar(this, null,android.R.attr.progressBarStyleLarge);
    	progressbar.setIndeterminate(true);
    	
    	
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    	LinearLayout.LayoutParams.WRAP_CONTENT, 
    	LinearLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.gravity = Gravity.CENTER;
    	
    	frameLayout.addView(progressbar, layoutParams);
    	
        
    	loadButtonView = new ImageView(this);
    	// Loads the replay image on a background task. A failed download leaves the view empty.
    	new GetImageData(loadButtonView,this).execute(img);
    	
    	loadButtonView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				 // タッチアップのみイベント発生
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Replay works only after a completed play. Each replay posts another start
					// beacon, and if it plays through, completion sends another end beacon.
					if(didMovieEnd == true){
						loadButtonView.setVisibility(View.INVISIBLE);
						videoView.start();
					    handler.postDelayed(beaconStartTask, TAP_DELAY);
					}
			
				}
			
				// Consumes every touch, so only the release matters and the video underneath never
				// sees these touches.
				return true;
			}
		});
    			
    	// The button appears only when playback ends or fails.
    	loadButtonView.setVisibility(View.INVISIBLE);
    	frameLayout.addView(loadButtonView);
    	
    	mainLayout.addView(frameLayout);

 	  //*---------------------　ScrollView 　--------------------*//
		
        ScrollView scrollView = new ScrollView(this);
        // Vertical column inside the scroll view. It holds, in order, the icon card, the
        // back/full-screen row, the description card and the credit line.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
 
        
        // Card with the optional icon on the left and title, advertiser name and action button on
        // the right.
        LinearLayout linearLayoutForIcon = new LinearLayout(this);
        linearLayoutForIcon.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutForIcon.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        // Margins and padding here are raw pixels, not density-independent units.
        layoutParamsLinearLayout.setMargins(15, 20, 15, 0);
        linearLayoutForIcon.setLayoutParams(layoutParamsLinearLayout);
         
        GradientDrawable grad1 = new GradientDrawable();
        grad1.setStroke(2, Color.parseColor("#cccccc")); // 線の太さ・色
        grad1.setColor(Color.WHITE);
        linearLayoutForIcon.setBackgroundDrawable(grad1);
         
         
        // The icon cell is created only when the map has an iconUrl; otherwise the text fills the
        // card.
        if(hashmap.get("iconUrl") != null){
        	imageView = new ImageView(this);
        	DisplayMetrics dm = new DisplayMetrics();
        	WindowManager wm =( WindowManager)getSystemService(Context.WINDOW_SERVICE);
    		wm.getDefaultDisplay().getMetrics(dm);	
        	// Converts 60 dp to pixels, rounded to the nearest pixel. Density 1.5 gives 90.5, cut
        	// to 90. Density 1.33 gives 79.8 + 0.5 = 80.3, cut to 80.
        	int px = (int)(60 * dm.density + 0.5f);
        	linearLayoutForIcon.addView(imageView, new LinearLayout.LayoutParams(px, px));
        	String iconUrl = null;
        	try{
        		iconUrl = URLDecoder.decode(hashmap.get("iconUrl"), "utf-8");
        	}catch(UnsupportedEncodingException e){
        		
        	}
            // The icon task shares the Activity lock with the replay-image task, so the two
            // downloads run one after the other.
            new GetImageData(imageView, this).execute(iconUrl);
        }
        
        LinearLayout linearLayoutForText = new LinearLayout(this);
        linearLayoutForText.setOrientation(LinearLayout.VERTICAL);
        linearLayoutForText.setPadding(10, 0, 0, 0);
        linearLayoutForText.setLayoutParams(layoutParamsLinearLayout);
        linearLayoutForText.setBackgroundColor(Color.WHITE);
        
        TextView titleText = new TextView(this);
	    titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	    titleText.setTypeface(null, Typeface.BOLD);
   		titleText.setText(title);
		titleText.setTextColor(Color.BLACK);
	   	linearLayoutForText.addView(titleText);
   	    	
   	    TextView subTitleText = new TextView(this);
		try{
			// Advertiser name from the map's clientname field, decoded, shown in grey under the
			// title.
			subTitleText.setText(URLDecoder.decode(hashmap.get("clientname"),"utf-8"));
		}catch (UnsupportedEncodingException e){
			
		}	
		subTitleText.setTextColor(Color.GRAY);
		linearLayoutForText.addView(subTitleText);

		// These params replace the shared margins set on this layout just above. Weight 1 lets the
		// text column take the width the icon does not use.
		linearLayoutForIcon.addView(linearLayoutForText, 
				new LinearLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT, 
    			LayoutParams.WRAP_CONTENT,
    			1.0f));
		
		// Primary call-to-action in the card. It opens the same click address as the dialog's OK
		// button.
		Button button = new Button(this);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		button.setTextColor(Color.parseColor("#007aff"));
		
		GradientDrawable grad2 = new GradientDrawable();
		grad2.setStroke(2, Color.parseColor("#007aff")); // 線の太さ・色
		grad2.setCornerRadius(8);
		grad2.setColor(Color.WHITE);
		
		button.setBackgroundDrawable(grad2);
		
		try{
			button.setText(URLDecoder.decode(hashmap.get("buttonText"), "utf-8"));
		}catch(UnsupportedEncodingException e){
			
		}


		 	
		 // Reacts on finger release in a touch listener rather than a click listener. Any release
		 // over the button opens the click address and closes the screen.
		 button.setOnTouchListener(new OnTouchListener() {
			 public boolean onTouch(View v, MotionEvent event) {
				 
				  if (event.getAction() == MotionEvent.ACTION_UP) {
		    		
					 String endUrl = null;
		    			try {
		    				 endUrl = URLDecoder.decode(hashmap.get("endUrl"),"UTF-8");
		    			}catch(UnsupportedEncodingException e)
		    			{
		    			}			
		    			Uri uri = Uri.parse(String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
							endUrl,
							hashmap.get("clickPath"),
							hashmap.get("transactionId"), 	// トランザクションID
							appId, 							// アプリID
							udid, 							// UDID
							hashmap.get("campaignId"), 		// キャンペーンID
							hashmap.get("fullId"),			// フルスクリーンID
							"Android",						// OS
							Build.VERSION.RELEASE,			// OSバージョン
							carrier                        // キャリア情報
							));
					
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
		    			finish();
				  }
				return true;
			 }
		});
				
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
			  LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Puts the action button at the bottom right of the text column.
		layoutParams2.gravity = Gravity.BOTTOM | Gravity.RIGHT; // 右下に配置
	
		linearLayoutForText.addView(button, layoutParams2);
				
		linearLayoutForIcon.setGravity(Gravity.CENTER);
        
   	
   	//*---------------------　ボタン・再生 　--------------------*//
 
        
        LinearLayout linearLayoutForButton = new LinearLayout(this);
        // Row with the back and full-screen buttons. Each has weight 1, so they split the width
        // evenly.
        linearLayoutForButton.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout.LayoutParams layoutParamsLinearLayoutForbutton= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0.0f);
        linearLayoutForButton.setLayoutParams(layoutParamsLinearLayoutForbutton);

       
   	    Button buttonForBack = new Button(this);
   	    buttonForBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
   	    buttonForBack.setTypeface(null, Typeface.BOLD);
   	    buttonForBack.setTextColor(Color.parseColor("#007aff"));
   	    buttonForBack.setBackgroundColor(Color.TRANSPARENT);

   	    buttonForBack.setText("< アプリに戻る");

   	 	buttonForBack.setOnTouchListener(new OnTouchListener() {
   	 		 public boolean onTouch(View v, MotionEvent event) {

   	 			 // Only the release acts. Other events are still consumed by the return below.
   	 			 if(event.getAction() == MotionEvent.ACTION_UP) {

   	 				 //離脱でbeaconEnd
   	 				 if(didMovieEnd == false){
   	 					// The view is reported as cancelled (cf=0) with the current position only
   	 					// if playback has not finished. After a full play the completion beacon
   	 					// has already been sent.
   	 					beaconEnd(true);
   	 				 }
   	 				 // The overridden finish also removes any pending start beacon.
   	 				 finish();
   	 			 }
   	 			 return true;
   	 		 }   
   	 		
   	 	});
   	
   	 	linearLayoutForButton.addView(buttonForBack, 
   	 			new LinearLayout.LayoutParams(
   	    			LayoutParams.WRAP_CONTENT, 
   	    			LayoutParams.WRAP_CONTENT,
   	    			1.0f));
   	 	Button buttonForPlay = new Button(this);
   	    buttonForPlay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
   	    buttonForPlay.setTypeface(null, Typeface.BOLD);
   	    buttonForPlay.setTextColor(Color.parseColor("#007aff"));
   	    buttonForPlay.setBackgroundColor(Color.TRANSPARENT);
   	    // Enters full screen only; leaving it needs a video tap or the back key.
   	    buttonForPlay.setText("全画面表示");
   	    
   	    buttonForPlay.setOnTouchListener(new OnTouchListener() {

   	    	 public boolean onTouch(View v, MotionEvent event) {
   	    		 // isFull is set on every event, including the initial press, before the release
   	    		 // check below.
   	    		 isFull = true;
   			//*---------------　画面状態 　-----------*//
   	    		  if (event.getAction() == MotionEvent.ACTION_UP) {
   	    				
   				          	isFull = true;
   		        	
   						
   				        	// Unlike the video-tap path, this path does not update tapTime,
   				        	// videoWidth or videoHeight. Exiting later restores whatever bounds a
   				        	// video tap stored, or zeros.
   				        	RelativeLayout.LayoutParams rlImageButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
   												RelativeLayout.LayoutParams.FILL_PARENT);

   			    			rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
   							rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
   							rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
   							rlImageButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

   							videoView.setLayoutParams(rlImageButtonLp);

   							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

   				        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
   	       		  }		
   	       		
   	       	  return true;
   			 
   				}      
   		});

   	    linearLayoutForButton.addView(buttonForPlay, 
   	    		new LinearLayout.LayoutParams(
   	    		LayoutParams.WRAP_CONTENT, 
   	    		LayoutParams.WRAP_CONTENT,
   	    		1.0f));
   	    
   	    //---------------------　テキスト 　--------------------//
 
    	LinearLayout linearLayoutForText2 = new LinearLayout(this);
    	linearLayoutForText2.setOrientation(LinearLayout.VERTICAL);
    	linearLayoutForText2.setPadding(10, 10, 10, 10);
    	// Weight 3 on a child of a wrap-content vertical column inside a scroll view.
    	LinearLayout.LayoutParams layoutParamsLinearLayout2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,3.0f);

    	layoutParamsLinearLayout2.setMargins(15, 0, 15, 0);
    	linearLayoutForText2.setLayoutParams(layoutParamsLinearLayout2);
    	linearLayoutForText2.setBackgroundColor(Color.WHITE);
    	
    	 GradientDrawable grad3 = new GradientDrawable();
         grad3.setStroke(2, Color.parseColor("#cccccc")); // 線の太さ・色
         grad3.setColor(Color.WHITE);
         linearLayoutForText2.setBackgroundDrawable(grad3); 
       
    	
    	TextView descriptionText = new TextView(this);
    	descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
 		try{
 			descriptionText.setText(URLDecoder.decode(hashmap.get("description"), "utf-8"));
 		}catch(UnsupportedEncodingException e){
 			
 		}
       	descriptionText.setTextColor(Color.BLACK);
       	

       	linearLayoutForText2.addView(descriptionText, 
 	       		   		new LinearLayout.LayoutParams(
 	      					LayoutParams.FILL_PARENT, 
 	      					LayoutParams.WRAP_CONTENT));
       	Button buttonForMore = new Button(this);
       	buttonForMore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
       	buttonForMore.setTextColor(Color.parseColor("#007aff"));
    	
       	GradientDrawable grad4 = new GradientDrawable();
       	grad4.setStroke(2, Color.parseColor("#007aff")); // 線の太さ・色
       	grad4.setCornerRadius(8);
       	grad4.setColor(Color.WHITE);
		
       	buttonForMore.setBackgroundDrawable(grad4);

       	try{
       		buttonForMore.setText(URLDecoder.decode(hashmap.get("buttonText"), "utf-8"));
       	}catch(UnsupportedEncodingException e){
			
       	}

       	
       	LinearLayout.LayoutParams layoutParamsLinearLayoutForbutton2= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
       	layoutParamsLinearLayoutForbutton2.setMargins(0, 40, 0, 0);
       	buttonForMore.setLayoutParams(layoutParamsLinearLayoutForbutton2);


       	// Third entry point to the same click address, with the same touch-release behaviour.
       	buttonForMore.setOnTouchListener(new OnTouchListener() {
   	 		 public boolean onTouch(View v, MotionEvent event) {
		 			 if (event.getAction() == MotionEvent.ACTION_UP) {
		    		
						 String endUrl = null;
			    			try {
			    				 endUrl = URLDecoder.decode(hashmap.get("endUrl"),"UTF-8");
			    			}catch(UnsupportedEncodingException e)
			    			{
			    			}			
					
			    			Uri uri = Uri.parse(String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
								endUrl,
								hashmap.get("clickPath"),
								hashmap.get("transactionId"), 	// トランザクションID
								appId, 							// アプリID
								udid, 							// UDID
								hashmap.get("campaignId"), 		// キャンペーンID
								hashmap.get("fullId"),			// フルスクリーンID
								"Android",						// OS
								Build.VERSION.RELEASE,			// OSバージョン
								carrier                        // キャリア情報
								));
							
			    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
			    			finish();
					  }
					return true;
					}
				});
		
	   	linearLayoutForText2.addView(buttonForMore);
	   	
       	// Footer credit, centred, with a 20-pixel bottom margin from textLayout.
       	TextView addressText = new TextView(this);
       	addressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
       	addressText.setTextColor(Color.GRAY);
    	addressText.setText("Ads by ExampleAds");
    	addressText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        textLayout.setMargins(0, 0, 0, 20);

       	// The add order sets the vertical order on screen.
       	linearLayout.addView(linearLayoutForIcon);
       	linearLayout.addView(linearLayoutForButton);
       	linearLayout.addView(linearLayoutForText2);
        linearLayout.addView(addressText, textLayout);

		scrollView.addView(linearLayout);
		// The scroll view sits below frameLayout in the root column and scrolls only the detail
		// area.
		mainLayout.addView(scrollView,
				new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT));
	}
	
	 //ネットワーク接続
	private static boolean isNetworkConnected(Context context) {
		// Reports whether an active network exists and is connected at call time.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network (for example, airplane mode) counts as offline.
		if (networkInfo == null) {
			return false;
		}
		if (networkInfo.isConnected()) {
			return true;
		}
		
		return false;
	}
		
	 //画像取得
		  class GetImageData extends AsyncTask<String, Void, Bitmap>{

		  private ImageView _imageView;
		  private Context context;

		  public GetImageData(ImageView imageView, Context _context){
		  _imageView = imageView;
		  context = _context;
		  }

		  @Override
		  protected Bitmap doInBackground(String... urls){
		  Bitmap image = null;
		  // Locks on the Context passed in. Tasks created with the same Activity therefore
		  // download one at a time.
		  synchronized(context) {  // 処理の重複を防ぐ
		   try {
		    URL url = new URL(urls[0]);
		    InputStream is = url.openStream();

		    // decodeStream returns null for data it cannot decode. Any exception is swallowed,
		    // which also leaves null.
		    image = BitmapFactory.decodeStream(is);
		    is.close();

		   }catch(Exception e) {

		   }
		  }

		  return image;
		  }

		  //並列処理の結果をもらう
		  @Override
		  protected void onPostExecute(Bitmap image){
		  // A null result clears the view's image rather than keeping an old one.
		  _imageView.setImageBitmap(image);
		  }
		 }  
		
	  	//スタートビーコン発火
	 	private void beaconStart(){
	 	
	      	// Builds and sends the start beacon. It has the same base and shared fields as clicks,
	      	// but uses startPath and has no cf, pt or rd values.
	      	String startUrl = "";

			String endUrl = null;
			try {
	    		endUrl = URLDecoder.decode(hashmap.get("endUrl"),"UTF-8");
			}catch(UnsupportedEncodingException e){
			}
		
		 	// ビーコンURL パラメータ付きで作成
			startUrl = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s",
					endUrl,
					hashmap.get("startPath"),
					hashmap.get("transactionId"), 	// トランザクションID
					appId, 							// アプリID
					udid, 							// UDID
					hashmap.get("campaignId"), 		// キャンペーンID
					hashmap.get("fullId"),			// フルスクリーンID
					"Android",						// OS
					Build.VERSION.RELEASE,		// OSバージョン
					carrier							// キャリア情報
			);
	    	// The second argument labels the request; the task reads only the first.
	    	new BeaconHttpTask().execute(startUrl, "start");
		}
	
	 	//エンドビーコン発火
	 	private void beaconEnd(boolean cancel){
	 		
	 		// Maps cancel true to 0 and false to 1. Leaving early thus reports cf=0, and a
	 		// completed play reports cf=1.
	 		int cancelFlag = (cancel == true ? 0 : 1); 
	 		
	 		// userleave is set only in onUserLeaveHint, so every earlier call takes the built-URL
	 		// branch below.
	 		if(userleave){
	 			
	 			new BeaconHttpTask().execute(bannerBeaconEndUrl, "end");
		    		
	 		}else{
	 			
		      	String endUrl = "";
				// Whole seconds and tenths of the current position, read from the VideoView on the
				// calling thread.
				int intVideoTime = videoView.getCurrentPosition() / 1000;
				int decimalVideoTime = videoView.getCurrentPosition() / 100 % 10;
				// Playback position becomes whole seconds. 12,345 ms gives 12 and 3, so "12.3",
				// rounded to 12; 12,560 ms gives "12.5", rounded to 13. The pt parameter then
				// prints it with one decimal, as "12.0" or "13.0", with a point in every locale.
				viewableTime = Math.round( Float.parseFloat((intVideoTime + "." + decimalVideoTime)));
				String rec_Endurl = null;
				try {
					rec_Endurl = URLDecoder.decode(hashmap.get("endUrl"),"UTF-8");
				}catch(UnsupportedEncodingException e) 
				{
				}
			 	// ビーコンURL パラメータ付きで作成
				endUrl = String.format(Locale.US, "%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&cf=%d&pt=%.1f",
						rec_Endurl,
						hashmap.get("endPath"),
						hashmap.get("transactionId"), 	// トランザクションID
						appId, 							// アプリID
						udid, 							// UDID
						hashmap.get("campaignId"), 		// キャンペーンID
						hashmap.get("fullId"),			// フルスクリーンID
						"Android",						// OS
						Build.VERSION.RELEASE,		// OSバージョン
						carrier, 						// キャリア情報
						cancelFlag,                   // キャンセル情報
						viewableTime                   // 再生時間
				);
		    		                     
				// The end beacon is sent on a background task; this method returns at once.
				new BeaconHttpTask().execute(endUrl, "end");
		
	 		}
	    	
    	}
	 	
	    /**
	     * Kept as one field so removeCallbacks can find the exact instance that postDelayed
	     * queued.
	     */
	    private final Runnable beaconStartTask = new Runnable(){
	    	public void run(){
	    			beaconStart();
	    	}
	    };

	 	/**
	 	 * Only forwards to the base class; no layout is rebuilt here.
	 	 */
	 	@Override
	    public void onConfigurationChanged(Configuration newConfig) {
	       super.onConfigurationChanged(newConfig);
	    }
	 	
	 	/**
	 	 * Called when the user leaves through navigation such as the Home key. Up to two end
	 	 * beacons are sent before the screen closes.
	 	 */
	 	@Override
	 	public void onUserLeaveHint() {
	      
	 		//beaconの発火
			if(didMovieEnd == false){
	 			// userleave is still false here, so an unfinished view is first reported with cf=0
	 			// and its position.
	 			beaconEnd(true);
			}
			// Setting the flag before the next call switches beaconEnd to the banner end address.
			userleave = true;
	 		// Sent whether or not playback finished, after any built end beacon above.
	 		beaconEnd(true);
	 		finish();
		 	
	 	}

	    /**
	     * Every finish from this class's own code goes through here. The back key calls the base
	     * method directly and removes the callback itself.
	     */
	    @Override
	    public void finish() {
	      // A start beacon still pending would fire after the end beacon of a closed screen.
	      handler.removeCallbacks(beaconStartTask);
	      super.finish();
	    }
	    
	    /**
	     * Back while in full screen only returns to portrait, inline mode. A later Back goes on to
	     * close the screen.
	     */
	    @Override 
	    public boolean onKeyDown(int keyCode, KeyEvent event){ 
	      
	    if ((keyCode == KeyEvent.KEYCODE_BACK)  && (isFull == true)){ 

	    		isFull = false;
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		RelativeLayout.LayoutParams rlImageButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    		rlImageButtonLp.addRule(RelativeLayout.ALIGN_BASELINE);
	    		rlImageButtonLp.addRule(RelativeLayout.ALIGN_BOTTOM);
	    		rlImageButtonLp.addRule(RelativeLayout.ALIGN_LEFT);
	    		rlImageButtonLp.addRule(RelativeLayout.ALIGN_LEFT);
	 			// Restores the inline bounds stored by the last video tap, then a wrap-content
	 			// height, the same as the video-tap exit path.
	 			videoView.layout(videoView.getLeft(), videoView.getTop(), (int)videoWidth, (int)videoHeight);
	 			videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	 			// Returns early, so the closing branch below does not run for this key press.
	 			return false;
	    }
	    
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	// Reports an unfinished view as cancelled with its position, like the back button
	    	// does.
	    	if(didMovieEnd == false){
	    		beaconEnd(true);
	    	}
	    	
	    	handler.removeCallbacks(beaconStartTask);
	    	// Calls the base finish, skipping the override, which is why the start callback is
	    	// removed one line earlier.
	    	super.finish();
	    	// Zero resources turn off the closing transition animation.
	    	overridePendingTransition(0, 0);
	    }
	       
	    return super.onKeyDown(keyCode, event); 
	    }
	    
	    //**　非同期　ビーコン *//
		private class BeaconHttpTask extends AsyncTask<String, String, String> {
	
		@Override
		protected String doInBackground(String... params) {
				
			// Offline, nothing is sent and the beacon is not retried.
			if (isNetworkConnected(me)){
			
		// 10秒でタイムアウト
		HttpClient client = new DefaultHttpClient();
		// Both the read timeout and the connect timeout are 10,000 ms.
		HttpConnectionParams.setSoTimeout(client.getParams(), 10 * 1000);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10 * 1000);
				    	
			HttpGet get = new HttpGet(params[0]);
			if(get!= null){
	    			
	    		// リクエスト実行。タイムアウトやエラーが発生した場合は処理しない
				HttpResponse response = null;
	    			try {
			            response = client.execute(get);
			        } catch (IOException e) {
			            // A network failure ends the task with no retry, and the finally block
			            // still shuts the client down.
			            return null;
			        } finally {
			            // Closes the connection, which the unread response would otherwise hold.
			            client.getConnectionManager().shutdown();
			        }
 					
					int statusCode = response.getStatusLine().getStatusCode();				}
			}
			// The result is always null, so onPostExecute has nothing to act on.
			return null;
			}
	
			protected void onPostExecute( String result) {
   		}
		}
}
