/*
 * Runs a camera screen that looks for a face, shows a random result card for it, and shares that
 * card or unlocked badges. Every 200 ms findUpdater sets the screenshot flag. The next
 * onPreviewFrame decodes that frame into cam_bmp, scaled to the preview surface, and setFace runs
 * the platform face detector on it and draws corner brackets. Tapping start_anal picks a result
 * index, crops the face from cam_bmp and runs a WAITING-long bar. After that, shotUpdater
 * snapshots the result view into bitmap and checks Play Games achievements against counters kept
 * as strings in private preferences. needScan gates detection, and a 100 ms watchdog re-attaches
 * the preview when frames stop arriving while scanning.
 */
package com.ixritec.face.scanner.santa;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The activity is its own surface, preview-frame, sensor and Games-client callback, so all of
 * these run on its main thread and share its fields with no locking.
 */
public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final int RC_SIGN_IN = 9001;

	/**
	 * Filled from string resources in onCreate; they stay empty until then, so log calls made
	 * before that use an empty tag.
	 */
	private String TAG = "";
	private String VK_ID = "";
	private String FOLDER = "";

	private SurfaceView mCamSV;
	private SurfaceHolder mCamSH;

	private Camera mCam;

	/**
	 * Height in pixels kept clear below the start button: surfaceCreated subtracts it from the
	 * menu height when placing start_anal.
	 */
	private final int BANNER_SIZE = 115;
	/**
	 * Used both as the progress bar animation length and as the delay before shotUpdater, so the
	 * snapshot is taken just as the bar fills.
	 */
	private final int WAITING = 5000;
	/**
	 * Hides the loading overlay after this delay even when the interstitial never loads.
	 */
	private final int AD_WAITING = 5000;

	/**
	 * Shown after menu start, camera switch, exit on back, and after a result that unlocked no
	 * badge; it is only shown once isLoaded() is true.
	 */
	public InterstitialAd interstitial;

	/**
	 * Last JPEG written by a share button; each press writes a new timestamped file and overwrites
	 * this reference.
	 */
	private File imageFile;
	private SharedPreferences sPref;

	/**
	 * vk_bitmap, vk_text and vk_title are the payload that postVKWall reads, so each VK button
	 * sets all three first. vkRunnable can call postVKWall again after login and then reads
	 * whatever they hold at that time.
	 */
	private Bitmap vk_bitmap;
	private String vk_text = "";
	private String vk_title = "";
	private String vk_link = "";
	/**
	 * Permissions asked for on every VK authorize call, from postVKWall and from the token-expired
	 * callback.
	 */
	private static final String[] sMyScope = new String[] { "wall", "photos", "nohttps" };

	/**
	 * Preview view size in pixels, computed in surfaceCreated from the surface size and the
	 * camera's preview aspect.
	 */
	private int w;
	private int h;

	/**
	 * Face midpoints in cam_bmp pixels, one entry per counted face, from the last successful
	 * detection. start_anal reads index 0 to centre its crop.
	 */
	private int[] fpx;
	private int[] fpy;
	/**
	 * 1.5 times the detected eye distance: the half-side of the bracket square and the base of the
	 * crop size.
	 */
	private float distance;
	/**
	 * Faces found in the last detection. It is reset to 0 before each run, so start_anal does
	 * nothing unless the latest detection saw a face.
	 */
	private int count;

	/**
	 * Set true by menu start and repeat, and false by start_anal, back and home. While false,
	 * setFace returns at once and the tilt hint stays hidden.
	 */
	private boolean needScan;

	/**
	 * Scale between menu width and result mask size in makeScreen. For a menu 1100 px wide, size
	 * is 1000 and each gap is 1000 * 0.1 / 2 = 50 px.
	 */
	private final float KS = 1.1f;
	private final int MAX_FACES = 1;

	private int state = 0;
	private int screen = 0;

	private boolean needStart;
	private boolean startFlg = true;

	/**
	 * Raised by findUpdater every 200 ms and cleared by the next preview frame, so at most one
	 * frame is decoded per raise, whatever the camera frame rate.
	 */
	private boolean screenshot;
	/**
	 * Result texts. Their index is the value drawn in start_anal, stored as opened_<index> in
	 * preferences.
	 */
	private String[] results;

	private SensorManager senSensorManager;
	private Sensor senAccelerometer;

	/**
	 * One params object is given to both the surface and the overlay ImageView, so overlay pixel
	 * coordinates match the preview.
	 */
	private RelativeLayout.LayoutParams lp;

	private float ox;
	private float oy;

	private int DELTA = 20;

	/**
	 * Snapshot of the result view taken in shotUpdater. The result share buttons do nothing while
	 * it is still null.
	 */
	private Bitmap bitmap;
	/**
	 * Snapshot of the badge_share view, taken again on each badge share press.
	 */
	private Bitmap bbitmap;

	/**
	 * Incremented on every preview frame. watchdogRun compares it with old_watchdog, its value at
	 * the previous check, to detect a stalled preview.
	 */
	private long watchdog;
	private long old_watchdog;

	private boolean camInited;

	/**
	 * RGB_565 decode options set in onCreate and used for every frame decode.
	 */
	BitmapFactory.Options options;

	/**
	 * Number of result indices marked opened in preferences, recounted over the whole results
	 * array on every start_anal press.
	 */
	private int achCnt;

	/**
	 * Toggled between 0 and 1 by the switch button. Frames from id 1 are mirrored as well as
	 * rotated in portrait.
	 */
	private int currentCameraId = 0;

	/**
	 * Sounds for the finished result and for a badge. Each is restarted from position 0 on every
	 * use.
	 */
	private MediaPlayer endsnd;
	private MediaPlayer badgesnd;

	private String result_str = "";

	/**
	 * Connected in onStart and disconnected in onStop. Achievement checks and unlocks run only
	 * while it reports connected.
	 */
	private GoogleApiClient mGoogleApiClient;
    private boolean mResolvingConnectionFailure;
    /**
     * Set on the first connection failure and never cleared here, so only that failure starts
     * resolution; later ones are only logged.
     */
    private boolean mResolvingError;

 	/**
 	 * Main-thread handler. watchdogRun reposts itself every 100 ms until onPause removes it.
 	 */
 	private Handler watchdogHdl = new Handler();
	// restarts the preview when no frame arrived since the previous check
	private Runnable watchdogRun = new Runnable() {
		public void run() {
			// An unchanged frame counter means no onPreviewFrame arrived in the last 100 ms.
			// Calling surfaceCreated again re-attaches the display and callback and restarts the
			// preview. This only happens while scanning and once a holder exists.
			if (needScan && watchdog == old_watchdog && mCamSH != null) {
				Log.d(TAG, "watchdog");
				surfaceCreated(mCamSH);
			}
			// The snapshot is updated only while scanning, so the first check after scanning
			// resumes compares against the count taken before it stopped.
			if (needScan) old_watchdog = watchdog;

			watchdogHdl.postDelayed(watchdogRun, 100);
		}

	};

	/**
	 * Latest decoded frame, rotated for portrait and scaled to the surface size. Detection
	 * coordinates and the face crop both refer to it, so they share one coordinate space.
	 */
	private Bitmap cam_bmp;

	final Handler shotHdl = new Handler();
	/**
	 * Runs once, WAITING ms after an analysis starts. It ends the analysis, captures the result
	 * and handles achievements.
	 */
	final Runnable shotUpdater = new Runnable() {
		public void run() {
			findViewById(R.id.anal).setVisibility(View.INVISIBLE);
			// Pausing and seeking to 0 restarts the sound even when a previous play has not
			// finished.
			if (endsnd.isPlaying()) endsnd.pause();
			endsnd.seekTo(0);
			endsnd.start();

            // The drawing cache is enabled only around the copy. createBitmap copies it, so bitmap
            // stays valid after the cache is disabled.
            findViewById(R.id.mask2).setDrawingCacheEnabled(true);
            
            bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
            
            findViewById(R.id.mask2).setDrawingCacheEnabled(false);
            // The result share buttons are shown only now that bitmap holds a snapshot.
            findViewById(R.id.vk).setVisibility(View.VISIBLE);
            findViewById(R.id.in).setVisibility(View.VISIBLE);

            // Each check below needs !ach, so at most one badge is unlocked per result, in this
            // order. If achCnt reaches 10 while badge_5r is still unset, only 5r unlocks now and
            // 10r waits for a later result.
            boolean ach = false;
            // While disconnected, no badge flag is written and scanCnt is not incremented, so
            // offline results do not count toward any badge.
            if (mGoogleApiClient.isConnected()) {
	    	 	Log.d(TAG, "4 in row " + String.valueOf(last4badge));
            	if (!ach && !getVar("badge_4d").equals("1")) {
            		// last4badge was computed in the start_anal handler for this same result.
            		if (last4badge) {
            			setVar("badge_4d", "1");
            			showBadge(R.string.achievement_open_4_different_santa_in_row, R.drawable.badge_4d, R.string.badge_4d);
            			ach = true;
            		}
            	}

            	Log.d(TAG, "number of original " + String.valueOf(achCnt));
            	if (!ach && !getVar("badge_5r").equals("1")) {
            		if (achCnt >= 5) {
                		setVar("badge_5r", "1");
                		showBadge(R.string.achievement_open_5_santa, R.drawable.badge_5r, R.string.badge_5r);
                		ach = true;
            		}
            	}
            	if (!ach && !getVar("badge_10r").equals("1")) {
            		if (achCnt >= 10) {
                		setVar("badge_10r", "1");
                		showBadge(R.string.achievement_open_10_santa, R.drawable.badge_10r, R.string.badge_10r);
                		ach = true;
            		}
            	}
            	if (!ach && !getVar("badge_15r").equals("1")) {
            		if (achCnt >= 15) {
                		setVar("badge_15r", "1");
                		showBadge(R.string.achievement_open_15_santa, R.drawable.badge_15r, R.string.badge_15r);
                		ach = true;
            		}
            	}
            	if (!ach && !getVar("badge_all").equals("1")) {
            		// achCnt counts indices from 0 to results.length - 1, so this needs every
            		// result opened at least once.
            		if (achCnt >= results.length) {
                		setVar("badge_all", "1");
                		showBadge(R.string.achievement_open_all_santa, R.drawable.badge_all, R.string.badge_all);
                		ach = true;
            		}
            	}

            	// The count is stored as a string. The first read is "", whose parse fails and
            	// leaves 0.
            	String sscanCnt = getVar("scanCnt");
            	int scanCnt = 0;
            	try {
            		scanCnt = Integer.parseInt(sscanCnt);
            	} catch (Exception e) { }
            	
            	// The checks below use the value read before this increment. The n-th connected
            	// result sees n - 1, so badge_20 unlocks on the 21st.
            	setVar("scanCnt", String.valueOf(scanCnt + 1));
            	Log.d(TAG, "scanCnt = " + String.valueOf(scanCnt));
            	
            	if (!ach && !getVar("badge_20").equals("1")) {
            		if (scanCnt >= 20) {
                		setVar("badge_20", "1");
                		showBadge(R.string.achievement_scan_face_20_times, R.drawable.badge_20, R.string.badge_20);
                		ach = true;
            		}
            	}
            	if (!ach && !getVar("badge_50").equals("1")) {
            		if (scanCnt >= 50) {
                		setVar("badge_50", "1");
                		showBadge(R.string.achievement_scan_face_50_times, R.drawable.badge_50, R.string.badge_50);
                		ach = true;
            		}
            	}
            	if (!ach && !getVar("badge_100").equals("1")) {
            		if (scanCnt >= 100) {
                		setVar("badge_100", "1");
                		showBadge(R.string.achievement_scan_face_100_times, R.drawable.badge_100, R.string.badge_100);
                		ach = true;
            		}
            	}
            	if (!ach && !getVar("badge_500").equals("1")) {
            		if (scanCnt >= 500) {
                		setVar("badge_500", "1");
                		showBadge(R.string.achievement_scan_face_500_times, R.drawable.badge_500, R.string.badge_500);
                		ach = true;
            		}
            	}
            }

            // The interstitial is shown only when this result unlocked no badge.
            if (!ach && interstitial != null && interstitial.isLoaded()) interstitial.show();
            
		}
	};

	final Handler findHdl = new Handler();
	/**
	 * Never stops itself; onDestroy removes it. It keeps raising the flag while the activity is
	 * paused, but no frames arrive then.
	 */
	final Runnable findUpdater = new Runnable() {
		public void run() {
			screenshot = true;
			findHdl.postDelayed(findUpdater, 200);
		}
	};

	/**
	 * Lays out the three result masks from the menu width: mask1 at the top, then mask2 and mask3
	 * below it with gaps of size * (KS - 1) / 2.
	 */
	private void makeScreen() {
		int size = (int) (findViewById(R.id.menu).getWidth() / KS);
		
        RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) findViewById(R.id.mask2).getLayoutParams();
		lpmask2.width = size;
		lpmask2.height = size;
		lpmask2.topMargin = (int) (size * (KS - 1) / 2.0f);
		findViewById(R.id.mask2).setLayoutParams(lpmask2);

        RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) findViewById(R.id.mask1).getLayoutParams();
		lpmask1.width = size;
		lpmask1.height = size;
		lpmask1.topMargin = 0;
		findViewById(R.id.mask1).setLayoutParams(lpmask1);

        RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) findViewById(R.id.mask3).getLayoutParams();
		// With size 1000: mask3 top = 0 + 1000 + 50 = 1050.
		lpmask3.topMargin = lpmask1.topMargin + lpmask1.height + (int) (size * (KS - 1) / 2.0f);
		findViewById(R.id.mask3).setLayoutParams(lpmask3);
	}

	/**
	 * Drawable ids resolved by name from res_images. Names with no matching drawable are skipped,
	 * and start_anal checks the list size before indexing.
	 */
	private ArrayList<Integer> rImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, which is why these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		setTip();
		
		TAG = getResources().getString(R.string.log_tag);
		VK_ID = getResources().getString(R.string.vk_id);
		FOLDER = getResources().getString(R.string.folder);

		// First watchdog loop. onResume removes it and posts it again, so only one loop runs.
		watchdogHdl.postDelayed(watchdogRun, 100);

		senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		senAccelerometer = senSensorManager .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		// Built here but not connected until onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).addApi(Games.API)
	        .addScope(Games.SCOPE_GAMES).build();
		
		last_results = new ArrayList<Integer>();
		
		VKUIHelper.onCreate(this);
		// sdkListener is a field initializer, so it already exists when this runs.
		VKSdk.initialize(sdkListener, VK_ID);
		// Store page of this package. It is the link attached to VK posts and sent in the Facebook
		// share.
		vk_link = "https://play.google.com/store/apps/details?id=" + getPackageName();
		
		// The start button stays hidden and the info text shows until setFace finds a face.
		findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
		findViewById(R.id.info_anal).setVisibility(View.VISIBLE);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId (getString(R.string.banner_inter));
		
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// Each configured tester id is added as a test device to both the interstitial and the
		// banner requests.
		String[] testers = getResources().getStringArray(R.array.testersId);
		for (int i = 0; i < testers.length; i++) adRequestBuilder.addTestDevice(testers[i]);
		
		final AdRequest adRequest = adRequestBuilder.build();
		interstitial.setAdListener(new AdListener() {
			
		    @Override
		    public void onAdClosed() {
		    	// Reloading after each close gives the next show() call a fresh ad.
		    	interstitial.loadAd(adRequest);
		    }
		    
		    @Override
		    public void onAdLoaded() {
		    	hideLoad();
		    }
		    
		});
		interstitial.loadAd(adRequest);
		
		AdView adView = (AdView) findViewById(R.id.adVi);
		
		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
		for (int i = 0; i < testers.length; i++) adRequestBannerBuilder.addTestDevice(testers[i]);
		
		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		adView.loadAd(adRequestBanner);
		
		Handler adHdl = new Handler();
		// Fallback for when the ad never loads: the loading overlay is hidden after AD_WAITING
		// anyway.
		adHdl.postDelayed(new Runnable() {
			public void run() {
				hideLoad();
			}
		}, AD_WAITING);
		
		findHdl.post(findUpdater);

		endsnd = MediaPlayer.create(this, R.raw.ok);
		badgesnd = MediaPlayer.create(this, R.raw.badge);

		AlphaAnimation aa = new AlphaAnimation(.5f, 1.0f);
		aa.setDuration(1000);
		aa.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.anal_text).startAnimation(aa);
		
		final ScrollView scrollview = ((ScrollView) findViewById(R.id.menu));
		// Posted so the scroll happens after layout, when the menu content height is known.
		scrollview.post(new Runnable() {
		    @Override
		    public void run() {
		    	scrollview.fullScroll(ScrollView.FOCUS_DOWN);
		    }
		});

		results = getResources().getStringArray(R.array.q);
		
        rImages = new ArrayList<Integer>();
        String res_images[] = getResources().getStringArray(R.array.res_images);
        for(int i = 0; i < res_images.length; i++) {
            int result = this.getResources().getIdentifier(res_images[i], "drawable", this.getPackageName());
            if(result != 0)
            	rImages.add(result);
        }

		// Prompt cycle. Launch 1 sees "" and stores "no". Launch 2 sees "no" and no wasOk, stores
		// "" and shows the join dialog. Launch 3 stores "no" again, so the dialog comes on every
		// second launch until Yes stores wasOk.
		String isSecond = getVar("isSecond");
		String wasOk = getVar("wasOk");
		if (isSecond.equals("")) {
			setVar("isSecond", "no");
		} else if (wasOk.equals("")) {
			setVar("isSecond", "");
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.join_text))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String s = getString(R.string.join);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
						setVar("wasOk", "ok");
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
		}
		
		// Empty click handlers on loading, badge and anal consume taps so views underneath cannot
		// be pressed.
		findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		findViewById(R.id.start_anal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Needs an active scan and a face in the latest detection. Clearing needScan stops
				// setFace, so fpx, fpy and distance stay fixed for the crop below.
				if (needScan && count > 0) {
					needScan = false;

					Random r = new Random();
					// Until badge_15r is set, the last five results cannot be drawn. With 30
					// results, only indices 0 to 24 are possible.
					int limit;
					if (getVar("badge_15r").equals("1")) {
						limit = results.length;
					} else {
						limit = results.length - 5;
					}
					int a = r.nextInt(limit);
					
					// last_results holds results drawn in a row without a repeat. The fourth distinct
					// one in a row arms last4badge, and a repeat restarts the run with only the
					// new entry.
					last4badge = false;
					if (!last_results.contains(a)) {
			        	Log.d(TAG, "last results size = " + String.valueOf(last_results.size()));
			        	last_results.add(a);
			        	if (last_results.size() >= 4 ) last4badge = true;
					} else {
						Log.d(TAG, "last results clear");
						last_results.clear();
						last_results.add(a);
					}
					
					// Marks this index opened and recounts from scratch, so a repeated index does
					// not raise achCnt.
					setVar("opened_" + String.valueOf(a), "1");
					achCnt = 0;
					for (int i = 0; i < results.length; i++) {
						if (getVar("opened_" + String.valueOf(i)).equals("1")) achCnt++;
					}
					Log.d(TAG, "achieves: " + String.valueOf(achCnt));

					// Guards on both list sizes keep a short image list or results array from
					// throwing here.
					if (rImages.size() > a) ((ImageView) findViewById(R.id.catimg)).setImageResource(rImages.get(a));
					if (results.length > a) ((TextView) findViewById(R.id.tresult)).setText(results[a]);

					((TextView) findViewById(R.id.counter)).setText(String.valueOf(achCnt)+ "/" + String.valueOf(limit));

					result_str = results[a];

					findViewById(R.id.anal).setVisibility(View.VISIBLE);
					
					findViewById(R.id.anal_bar).clearAnimation();
	        		// Scales X from 0 to 1 anchored at the left edge over WAITING ms. setFillAfter
	        		// keeps the bar full when it ends.
	        		ScaleAnimation sa = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
	        		sa.setDuration(WAITING);  
	        		sa.setFillAfter(true);  
	        		findViewById(R.id.anal_bar).startAnimation(sa); 

	        		// Square crop of side distance * 2.5 around the face. With distance 120: side
	        		// 300, left = x - 150, top = y - 120, so the crop reaches 180 px below the
	        		// midpoint.
	        		float cropScale = 2.5f;
	        		RelativeLayout.LayoutParams crop = new RelativeLayout.LayoutParams(1, 1);
	        		crop.topMargin = (int) (fpy[0] - distance * 0.8 * cropScale / 2.0);
	        		crop.leftMargin = (int) (fpx[0] - distance * cropScale / 2.0f);
	        		crop.height = (int) (distance * cropScale);
	        		crop.width = (int) (distance * cropScale);

	        		// The crop is clamped to cam_bmp so createBitmap gets an in-range rectangle. A
	        		// face at x = 100 gives left -50, which becomes 0, and width is trimmed at the
	        		// right edge.
	        		if (crop.topMargin < 0) crop.topMargin = 0;
	        		if (crop.leftMargin < 0) crop.leftMargin = 0;
	        		if (crop.topMargin + crop.height > cam_bmp.getHeight()) crop.height = cam_bmp.getHeight() - crop.topMargin;
	        		if (crop.leftMargin + crop.width > cam_bmp.getWidth()) crop.width = cam_bmp.getWidth() - crop.leftMargin;

	        		Bitmap cutface = Bitmap.createBitmap(cam_bmp, crop.leftMargin, crop.topMargin, crop.width, crop.height);

					((ImageView) findViewById(R.id.cutface)).setImageBitmap(cutface);

					// The result mask replaces the bracket overlay.
					findViewById(R.id.mask).setVisibility(View.VISIBLE);
					findViewById(R.id.iv).setVisibility(View.INVISIBLE);
					
					// After WAITING ms, shotUpdater grabs the result view and checks achievements,
					// matching the bar animation above.
					shotHdl.postDelayed(shotUpdater, WAITING);
				}
			}
		});

		findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts scanning and hides the menu. makeScreen runs afterwards and measures the
				// menu view for the result layout.
				needScan = true;
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				screen = 0;
				state = 1;

				if (interstitial != null && interstitial.isLoaded()) interstitial.show();

				makeScreen();
			}
		});

		ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);

		// The switch button is only wired when there is more than one camera; otherwise it is
		// hidden.
		if (Camera.getNumberOfCameras() == 1) {
			Log.d(TAG, "Just one camera :((");
			useOtherCamera.setVisibility(View.INVISIBLE);
		} else {
			useOtherCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCam != null) {
						// The old camera is released before another is opened. Its callback is
						// cleared first so no frame arrives for a released camera.
						mCam.setPreviewCallback(null);
						mCam.stopPreview();
						mCam.release();
						mCam = null;
					}
					if (currentCameraId == 0) currentCameraId = 1; else currentCameraId = 0;
					// If open fails, mCam stays null and surfaceCreated only stores the holder, so
					// the preview stays stopped until a later open succeeds.
					try {
						mCam = Camera.open(currentCameraId);
					} catch (Exception e) {}
					surfaceCreated(mCamSH);

					if (interstitial != null && interstitial.isLoaded()) interstitial.show();
				}
			});
		}

		mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
		mCamSH = mCamSV.getHolder();
		mCamSH.addCallback(this);

		// Push-buffer type is needed for camera preview on older platform versions.
		mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
		ImageView vk = (ImageView) findViewById(R.id.vk);
		vk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the result snapshot. vk_bitmap may still be null if no result was
				// captured, and then postVKWall attaches no image.
				vk_bitmap = bitmap;
				vk_text = getString(R.string.post_desc);
				vk_title = getString(R.string.post_title);
				postVKWall();
			}
		});

		ImageView vk_badge = (ImageView) findViewById(R.id.vk_badge);
		vk_badge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Snapshot of the badge popup, taken on each press so it matches the badge
	            // currently shown.
	            findViewById(R.id.badge_share).setDrawingCacheEnabled(true);
	            
	            bbitmap = Bitmap.createBitmap(findViewById(R.id.badge_share).getDrawingCache());
	            
	            findViewById(R.id.badge_share).setDrawingCacheEnabled(false);

	            vk_bitmap = bbitmap;
				vk_text = getString(R.string.badge_desc);
				vk_title = ((TextView) findViewById(R.id.badge_txt)).getText().toString();
				postVKWall();
			}
		});

		findViewById(R.id.vk_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Menu share uses the launcher icon and the app name.
				vk_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				vk_text = getString(R.string.post_text);
				vk_title = getString(R.string.app_name);
				postVKWall();
			}
		});

		findViewById(R.id.fb_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the store link as text to an installed app whose package starts with
				// com.facebook.katana. Without one, it opens the Facebook sharer page for the same
				// link.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, vk_link);

				boolean sel = false;
				final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
				for (final ResolveInfo info : matches) {
				    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
						share.setPackage(info.activityInfo.packageName);
						sel = true;
						break;
				    }
				}
				
				if (!sel) {
					String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+vk_link;
					share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
					startActivity(share);
				} else {
					startActivity(share);
				}
			}
		});

		findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (bitmap != null) {
			        // Saves the snapshot as a quality-80 JPEG in Pictures/FOLDER with a
			        // millisecond timestamp name. try-with-resources closes the stream. On an I/O
			        // error the trace is printed and no share intent is started.
			        File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
			        saveDirectory.mkdirs();

			        String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

					imageFile = new File(saveDirectory, fileName);
					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();

						createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.post_desc));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		findViewById(R.id.in_badge).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	            // The badge version captures badge_share first and adds the badge title to the
	            // caption.
	            findViewById(R.id.badge_share).setDrawingCacheEnabled(true);
	            
	            bbitmap = Bitmap.createBitmap(findViewById(R.id.badge_share).getDrawingCache());
	            
	            findViewById(R.id.badge_share).setDrawingCacheEnabled(false);

				if (bbitmap != null) {
			        File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
			        saveDirectory.mkdirs();

			        String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

					imageFile = new File(saveDirectory, fileName);
					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bbitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();

						createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.badge_desc) + " " + 
								((TextView) findViewById(R.id.badge_txt)).getText().toString());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Same save steps as the Instagram button, then hands the file to
				// createTwitterIntent.
				if (bitmap != null) {
			        File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
			        saveDirectory.mkdirs();

			        String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

					imageFile = new File(saveDirectory, fileName);
					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();

						createTwitterIntent(Uri.fromFile(imageFile), getString(R.string.twitter_desc));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		findViewById(R.id.twitter_badge).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	            findViewById(R.id.badge_share).setDrawingCacheEnabled(true);
	            
	            bbitmap = Bitmap.createBitmap(findViewById(R.id.badge_share).getDrawingCache());
	            
	            findViewById(R.id.badge_share).setDrawingCacheEnabled(false);

				if (bbitmap != null) {
			        File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
			        saveDirectory.mkdirs();

			        String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

					imageFile = new File(saveDirectory, fileName);
					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bbitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();

						createTwitterIntent(Uri.fromFile(imageFile), getString(R.string.badge_desc) + " " + 
								((TextView) findViewById(R.id.badge_txt)).getText().toString());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		findViewById(R.id.tw_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTwitterIntentText(getString(R.string.tw_post_text));
			}
		});

		findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Saves the snapshot the same way and then asks the media scanner to index the
				// file.
				if (bitmap != null) {
			        File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
			        saveDirectory.mkdirs();

			        String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

					imageFile = new File(saveDirectory, fileName);
					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();

						createGalleryIntent(Uri.fromFile(imageFile), getString(R.string.post_desc));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		findViewById(R.id.badge_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				findViewById(R.id.badge).setVisibility(View.INVISIBLE);
			}
		});

		findViewById(R.id.badge).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});

		findViewById(R.id.menu_ach).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAch();
			}
		});

		findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				repeat();
			}
		});

		// Back shows the menu and stops scanning, leaving the result mask as it is. Home also
		// hides the mask.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
				needScan = false;
			}
		});

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
				findViewById(R.id.mask).setVisibility(View.INVISIBLE);
				needScan = false;
			}
		});

		findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreTests();
			}
		});

	}

	/**
	 * Opens the developer page through the store app URI, and falls back to the web URL when no
	 * activity handles the market scheme.
	 */
	private void moreTests() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
				    Uri.parse("market://developer?id=IxriTec")));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW,
		            Uri.parse("http://play.google.com/store/apps/developer?id=IxriTec")));
		}
	}

	/**
	 * Any exception from building or starting the achievements intent shows a message dialog
	 * instead.
	 */
	private void showAch() {
	    try {		
	    	startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 0);
		} catch (Exception e) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.gplay));
		    builder.setCancelable(true);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		    builder.create().show();
		}
	}

	/**
	 * Reopens the same private preferences file on every call; all flags and counters of this
	 * activity live there as strings.
	 * Returns "" both for a missing key and when reading preferences throws, so callers treat ""
	 * as "never set".
	 */
	private String getVar(String key) {
		String s = "";
		try {
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			s = sPref.getString(key, "");
		} catch (Exception e) { }
		return s;
	}

	/**
	 * commit() writes synchronously. A failure is swallowed, leaving the old value, which getVar
	 * then returns.
	 */
	private void setVar(String key, String val) {
		try {
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(key, val);
			ed.commit();
		} catch (Exception e) { }
	}
	
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        // Connection is asynchronous; onConnected or onConnectionFailed reports the outcome.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

	@Override
	public void onPause() {
		super.onPause();
		// The watchdog is stopped first so it cannot call surfaceCreated while the camera is
		// released. The preview callback is cleared before stopPreview and release, as in the
		// camera switch.
		watchdogHdl.removeCallbacks(watchdogRun);
		senSensorManager.unregisterListener(this);

		if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null; 
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		VKUIHelper.onResume(this);
	    senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	    try {
	    	// Reopening does not start the preview. That happens in surfaceCreated, called by the
	    	// surface callback or, while scanning, by the watchdog after it sees no frames.
	    	mCam = Camera.open(currentCameraId);
	    } catch (Exception e) { }
		
		// Removing before posting keeps a single watchdog loop across pause and resume. The first
		// check comes after 500 ms.
		watchdogHdl.removeCallbacks(watchdogRun);
		watchdogHdl.postDelayed(watchdogRun, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
		findHdl.removeCallbacks(findUpdater);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key; every other key goes to the default handling.
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back steps out one level: result mask to repeat, hidden menu to visible menu, otherwise
		// the default back and an interstitial if one is loaded.
		if (findViewById(R.id.mask).getVisibility() == View.VISIBLE) {
			repeat();
		} else if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
			if (interstitial != null && interstitial.isLoaded()) interstitial.show();
		}
	}

    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected() called. Sign in successful!");
    }

    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
        // Reconnects at once on suspension.
        mGoogleApiClient.connect();
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);

        if (!mResolvingError) {
            Log.d(TAG, "onConnectionFailed() started resolveConnectionFailure.");
            mResolvingError = true;
            // On failure the helper tries to resolve it with request code RC_SIGN_IN; its result
            // is kept in mResolvingConnectionFailure.
            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, "Log in error...");
        } else {
            Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
        }
    }
    
	/**
	 * On a new token, the share that triggered login is retried 200 ms later via vkRunnable. On
	 * expiry, login is requested again with the same scope.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {

	    @Override
	    public void onCaptchaError(VKError captchaError) {
	        new VKCaptchaDialog(captchaError).show();
	    }

	    @Override
	    public void onTokenExpired(VKAccessToken expiredToken) {
	        VKSdk.authorize(sMyScope);
	    }

	    @Override
	    public void onAccessDenied(VKError authorizationError) { }

	    @Override
	    public void onReceiveNewToken(VKAccessToken newToken) {
              vkHandler.postDelayed(vkRunnable, 200);
	    }

	    @Override
	    public void onAcceptUserToken(VKAccessToken token) { }
	};

	private Handler vkHandler = new Handler();
	private Runnable vkRunnable = new Runnable() {
		public void run() {
			postVKWall();
		}
	};

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		Sensor mySensor = sensorEvent.sensor;

		// While scanning, the reset hint appears when the accelerometer's X reading is above 5 in
		// either direction. Otherwise, and whenever not scanning, it is hidden.
		if (needScan) {
			if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = sensorEvent.values[0];
				float y = sensorEvent.values[1];
				float z = sensorEvent.values[2];
	
				Log.d(TAG, String.valueOf(x)+","+String.valueOf(y)+","+String.valueOf(z));
				if (Math.abs(x) > 5) {
					findViewById(R.id.reset).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.reset).setVisibility(View.INVISIBLE);
				}
			}
		} else {
			findViewById(R.id.reset).setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Goes back from a result to scanning with a fresh tip. The start button stays hidden until
	 * the next detection finds a face. The scroll to top is posted 10 ms later so it runs after
	 * the visibility change.
	 */
	private void repeat() {
		setTip();
		findViewById(R.id.mask).setVisibility(View.INVISIBLE);
		findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
		findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
		needScan = true;
		
		final ScrollView scrollview = ((ScrollView) findViewById(R.id.mask));
		scrollview.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	scrollview.fullScroll(ScrollView.FOCUS_UP);
		    }
		}, 10);
	}

	private void setTip() {
		Random rnd = new Random();
		// nextInt needs a positive bound, so the tips array must contain at least one entry.
		String[] tips = getResources().getStringArray(R.array.tips);
		((TextView) findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
	}

	private void createInstagramIntent(Uri uri, String caption) {
		// Sends the image and caption straight to an installed app whose package starts with
		// com.instagram.android, or through a chooser when none matches.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		boolean sel = false;
		final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (final ResolveInfo info : matches) {
		    if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
				share.setPackage(info.activityInfo.packageName);
				sel = true;
				break;
		    }
		}
		
		if (!sel) {
			startActivity(Intent.createChooser(share, "Share to"));
		} else {
			startActivity(share);
		}
	}

	/**
	 * With an app whose package starts with com.twitter.android, the image and caption go to it
	 * directly. Otherwise the web tweet page opens with the fixed twitter_desc_23 text and no
	 * image.
	 */
	private void createTwitterIntent(Uri uri, String caption) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		boolean sel = false;
		final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (final ResolveInfo info : matches) {
		    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
				share.setPackage(info.activityInfo.packageName);
				sel = true;
				break;
		    }
		}
		
		if (!sel) {
			String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.twitter_desc_23);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
		} else {
			startActivity(share);
		}
	}

	private void createTwitterIntentText(String caption) {
		String s = "https://twitter.com/intent/tweet?text=" + caption;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
	}

	private void createGalleryIntent(Uri uri, String caption) {
		// The scan broadcast makes the new file appear in gallery apps; the dialog then confirms
		// the save.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		sendBroadcast(mediaScanIntent);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.saved));
	    builder.setCancelable(true);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
	    builder.create().show();
	}

	private ArrayList<Integer> last_results;
	/**
	 * Reset at each start_anal press and read by shotUpdater for the four-in-a-row badge.
	 */
	private boolean last4badge;
	
	/**
	 * The unlock is sent to Play Games at once, but the popup and its sound wait 3 s. The view
	 * lookup guards against the layout being gone by then.
	 */
	private void showBadge(int bid, final int bimg, final int bstr) {
		Games.Achievements.unlock(mGoogleApiClient, getString(bid));
		
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (findViewById(R.id.badge_img) != null) {
					((ImageView) findViewById(R.id.badge_img)).setImageResource(bimg);
					((TextView) findViewById(R.id.badge_txt)).setText(getString(bstr));
					findViewById(R.id.badge).setVisibility(View.VISIBLE);
					if (badgesnd.isPlaying()) badgesnd.pause();
					badgesnd.seekTo(0);
					badgesnd.start();
				}
			}
			
		}, 3000);
	}

  /**
   * Without a live VK session it only starts login; sdkListener's new-token callback then calls
   * this again. With a session, it opens the share dialog with vk_text, a link titled vk_title,
   * and vk_bitmap as a PNG when it is set.
   */
  private void postVKWall() {
	  if (!VKSdk.wakeUpSession()) {
	  	  VKSdk.authorize(sMyScope);
	  } else {
		  VKShareDialog sh = new VKShareDialog();
	  	  if (vk_bitmap != null) sh.setAttachmentImages(new VKUploadImage[]{new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())});
		  sh.setText(vk_text)
		  .setAttachmentLink(vk_title, vk_link)
		  .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
		      @Override
		      public void onVkShareComplete(int postId) { }

		      @Override
		      public void onVkShareCancel() { }
		  }).show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
	  }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Only the VK SDK receives activity results here.
	  VKUIHelper.onActivityResult(requestCode, resultCode, data);
  }

	/**
	 * Called both by the ad-loaded callback and by the AD_WAITING fallback, whichever comes first;
	 * the second call has no further effect.
	 */
	public void hideLoad() {
		View loading = findViewById(R.id.loading);
		if (loading != null) loading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Reached from the surface callback, the watchdog and the camera switch. Each call re-attaches
	 * the display and callback, recomputes the layout and starts the preview.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCam != null) {
			try {
				mCam.setPreviewDisplay(holder);
				mCam.setPreviewCallback(this);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Camera.Size previewSize = mCam.getParameters().getPreviewSize();
			float aspect = (float) previewSize.width / previewSize.height;

			int previewSurfaceWidth = mCamSV.getWidth();
			int previewSurfaceHeight = mCamSV.getHeight();

			// Portrait rotates the display 90 degrees, so the preview's long side is vertical. A
			// 640x480 preview (aspect 1.333) on a surface 720 px wide gives w 720 and h 960.
			// Landscape keeps the surface height and derives the width.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				try {
					mCam.setDisplayOrientation(90);				
				} catch (Exception e) { }

				w = previewSurfaceWidth;
				h = (int) (previewSurfaceWidth * aspect);
			} else {
				try {
					mCam.setDisplayOrientation(0);
				} catch (Exception e) { }

				w = (int) (previewSurfaceHeight * aspect);
				h = previewSurfaceHeight;
			}

	        lp = new RelativeLayout.LayoutParams(w, h);
	        int top = findViewById(R.id.topbar).getHeight();
			lp.topMargin = top;

			findViewById(R.id.surface_camera).setLayoutParams(lp);
			findViewById(R.id.iv).setLayoutParams(lp);

			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) findViewById(R.id.start_anal).getLayoutParams();
			// start_anal sits at the bottom of the preview unless that passes the banner area.
			// With h 960, top 100, menu 1000 and button 120: 1060 > 885, so its top is 1000 - 120
			// - 115 = 765, then 750 after the 15 px lift.
			lp1.topMargin = (h + top > findViewById(R.id.menu).getHeight() - BANNER_SIZE) ? findViewById(R.id.menu).getHeight()
					- lp1.height - BANNER_SIZE : h - lp1.height + top;
			lp1.topMargin -= 15;
			findViewById(R.id.start_anal).setLayoutParams(lp1);

			// info_anal is given the same params object, so both views sit in the same spot.
			findViewById(R.id.info_anal).setLayoutParams(lp1);

			// Only reached with an open camera; camInited is set here and read nowhere.
			mCam.startPreview();
			camInited = true;
		} else {
			mCamSH = holder;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Every frame counts for the watchdog, even those that are not decoded.
		watchdog++;

    	if (screenshot) {
    		screenshot = false;

			Camera.Parameters parameters = camera.getParameters();
			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, width, height); 
			// The NV21 preview buffer is converted through a quality-100 JPEG and decoded back
			// into a Bitmap.
			YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
			yuvimage.compressToJpeg(rect, 100, outstr);

			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			    // In portrait, each frame is rotated 90 degrees to match the displayed preview.
			    // Camera 1 is also mirrored horizontally.
			    if (currentCameraId == 0) {
				    cam_bmp = 
				    		rotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, false);
			    } else {
				    cam_bmp = 
				    		rotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
			    }
			} else {			    	
				// The landscape path decodes with the same RGB_565 options, which the face detector
				// needs.
				cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options);				    	
			}

			// Scaling to the surface size makes detection coordinates line up with the overlay.
			// Before layout, when the surface has zero size, the frame is kept unscaled and
			// detection is skipped.
			if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
				cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);	
				
				setFace();
			}

    	}
	}

	/**
	 * The mirror is applied before the rotation, and the rotation after it. The last argument
	 * enables filtering while drawing.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle, boolean flip) {
		Matrix matrix = new Matrix();
		if (flip) matrix.preScale(-1, 1);
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Detects up to MAX_FACES faces in cam_bmp and toggles the start button and info text. With a
	 * face, it draws white corner brackets into a new transparent bitmap of the same size.
	 */
	public void setFace() {
		if (needScan) {
			FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
	    	PointF midpoint = new PointF();
	    	int width = cam_bmp.getWidth();
	    	int height = cam_bmp.getHeight();
	    	// count is reset before detection. If findFaces throws, count stays 0 and the method
	    	// returns without changing the views.
	    	count = 0;
	    	try {
				FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
				count = fd.findFaces(cam_bmp, faces);
			} catch (Exception e) {
				Log.e("face","setFace(): "+e.toString());
				return;
			}

	    	Log.d(TAG, "face cnt " + String.valueOf(count));
	    	if(count > 0 ) {
				findViewById(R.id.start_anal).setVisibility(View.VISIBLE);
				findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
	    		// Capped at MAX_FACES, the size of the faces array.
	    		count = MAX_FACES;

	    		fpx = new int[count];
	    		fpy = new int[count];

	    		Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    		Canvas canvas = new Canvas(bmOverlay);
	    		Paint paint = new Paint();
	    		paint.setColor(Color.WHITE);
	    		for(int i = 0; i < count; i++) {
	    			try {
	    				faces[i].getMidPoint(midpoint);

	    				fpx[i] = (int)midpoint.x;
	    				fpy[i] = (int)midpoint.y;

	    				ox = fpx[i];
	    				oy = fpy[i];

	    				// distance is the half-side of the bracket square. Eyes 80 px apart give
	    				// distance 120 and a 240 px square around the midpoint.
	    				distance = faces[i].eyesDistance() * 1.5f;

	    				paint.setStrokeWidth(4);

	    				// Eight 4 px strokes, two per corner, each distance / 2 long, leaving the
	    				// middle of every side open.
	    				canvas.drawLine((fpx[i] - distance), (fpy[i] - distance), (fpx[i] - distance/2), (fpy[i] - distance), paint);
	    				canvas.drawLine((fpx[i] + distance/2), (fpy[i] - distance), (fpx[i] + distance), (fpy[i] - distance), paint);
	    				canvas.drawLine((fpx[i] - distance), (fpy[i] - distance), (fpx[i] - distance), (fpy[i] - distance/2), paint);
	    				canvas.drawLine((fpx[i] - distance), (fpy[i] + distance/2), (fpx[i] - distance), (fpy[i] + distance), paint);

	    				canvas.drawLine((fpx[i] + distance), (fpy[i] - distance), (fpx[i] + distance), (fpy[i] - distance/2), paint);
	    				canvas.drawLine((fpx[i] + distance), (fpy[i] + distance/2), (fpx[i] + distance), (fpy[i] + distance), paint);

	    				canvas.drawLine((fpx[i] - distance), (fpy[i] + distance), (fpx[i] - distance/2), (fpy[i] + distance), paint);
	    				canvas.drawLine((fpx[i] + distance/2), (fpy[i] + distance), (fpx[i] + distance), (fpy[i] + distance), paint);

	    				Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));

	    			} catch (Exception e) {
	    				Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
	    			}
	    		}
	    		
	    		((ImageView)findViewById(R.id.iv)).setImageBitmap(bmOverlay);
				findViewById(R.id.iv).setVisibility(View.VISIBLE);
	    	} else {
				findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
				findViewById(R.id.info_anal).setVisibility(View.VISIBLE);

	    		findViewById(R.id.iv).setVisibility(View.INVISIBLE);

	    		ox = -1000;
	    		oy = -1000;
	    	}

		} // needScan

	}

}
