/*
 * Main screen of a simulated fingerprint scan: pressing the finger image starts a looping sound,
 * vibration and animations, and a 2-second timer then shows a randomly chosen result. Lifting the
 * finger early stops everything and shows a fixed image instead. The timer runs on a background
 * thread, so it posts message 0 to uiHandler and the result is drawn on the main thread. onCreate
 * starts the ad SDKs, runs setup(), registers for GCM push and loads the promo manager. Back
 * presses go to the promo manager.
 */
package com.talmelix.fingerprint.scanner;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.stats.sdk.StatsAgent;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

	private ImageView fingerView, lineView, resultView;
	private ImageButton infoButton, progressButton;
	private SoundEffectPlayer soundPlayer;
	/**
	 * Held only so onDestroy can cancel a server registration that is still running; onPostExecute
	 * clears it.
	 */
	AsyncTask<Void, Void, Void> registerTask;
	private com.promo.sdk.PromoManager promoManager;
	private String url = "http://promo.example/api/i.php?cid=004003";
	private Handler handler = new Handler();
	/**
	 * resultPending marks a scan whose 2-second timer finished; scanning marks a touch that is
	 * still in progress. showResult reads both to pick the image.
	 */
	private boolean resultPending = false;
	private boolean scanning = false;
	private static MediaPlayer mediaPlayer = null;
	private Animation moveAnimation = null;
	private Random random = new Random();
	private int retries = 0;
	private AnimationDrawable infoAnimation, progressAnimation;
	/**
	 * 用于更新UI的handler
	 */
	public Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 显示扫描结果
			case 0:

				// Setting resultPending before showResult makes it show a random result rather
				// than the early-release image.
				resultPending = true;
				scanning = false;
				showResult();

				break;
			default:
				break;
			}
		}
	};
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);

		setContentView(R.layout.activity_main);
		StartAppAd.showSlider(this);
		// setup() has to run after setContentView, because initViews looks up views in that
		// layout.
		setup();
		registerPush();

		promoManager = new com.promo.sdk.PromoManager(this, url);
		promoManager.load();
	}

	@Override
	public void initViews() {
		fingerView = this.findViewById(R.id.iv_finger);
		lineView = this.findViewById(R.id.iv_line);
		resultView = this.findViewById(R.id.iv_result);
		progressButton = this.findViewById(R.id.iv_progress);
		infoButton = this.findViewById(R.id.iv_info);
	}

	@Override
	public void bindListeners() {
		// 触摸button时,显示扫描效果
		fingerView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Masking the action lets a second finger lifting (ACTION_POINTER_UP) end the scan
				// just like the last finger lifting.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					System.out.println("-----ACTION_DOWN------");

					startScan();
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					System.out.println("-----ACTION_UP------");

					// Called on every release, so releasing before the timer fires cancels it and
					// ends the scan early.
					showResult();
					break;
				}
				return true;
			}

		});
	}

	@Override
	public void initResources() {
		moveAnimation = AnimationUtils.loadAnimation(this, R.anim.move);
		soundPlayer = new SoundEffectPlayer();
		soundPlayer.init(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		infoAnimation = (AnimationDrawable) getResources().getDrawable(
				R.drawable.tv_info);
		progressAnimation = (AnimationDrawable) getResources().getDrawable(
				R.drawable.iv_prgoess);
	}

	/**
	 * 显示扫描结果
	 */
	private void showResult() {
		vibrator.cancel();
		// Cancelling and clearing timerTask means a released scan never sends its result message,
		// and the next scan gets a new task.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		lineView.clearAnimation();
		stopSound();
		infoButton.setBackgroundResource(R.drawable.p16);

		if (resultPending) {
			int res = R.drawable.p9;
			// Values 0 to 5 pick p9 to p14; the four values 6 to 9 all pick p15, so p15 is shown 4
			// times in 10.
			switch (random.nextInt(10)) {
			case 0:
				res = R.drawable.p9;
				break;
			case 1:
				res = R.drawable.p10;
				break;
			case 2:
				res = R.drawable.p11;
				break;
			case 3:
				res = R.drawable.p12;
				break;
			case 4:
				res = R.drawable.p13;
				break;
			case 5:
				res = R.drawable.p14;
				break;
			default:
				res = R.drawable.p15;
				break;
			}
			resultView.setImageResource(res);
			soundPlayer.play(R.raw.ding2);
			resultPending = false;
		} else {
			// Only a touch that is still scanning shows p3; a repeated release with no scan in
			// progress leaves the image as it is.
			if (scanning) {
				resultView.setImageResource(R.drawable.p3);
				scanning = false;
			}
		}
		if (infoAnimation != null) {
			infoAnimation.stop();
		}
		if (progressAnimation != null) {
			progressAnimation.stop();
		}
	}

	/**
	 * 用于开始扫描
	 */
	private void startScan() {
		lineView.clearAnimation();
		playScanSound();
		// Pattern {1, 100} with repeat index 0 waits 1 ms, vibrates 100 ms and loops from the
		// start until showResult calls cancel.
		vibrator.vibrate(new long[] { 1, 100 }, 0);
		scheduleResult();
		infoButton.setBackgroundDrawable(infoAnimation);
		infoAnimation.start();
		progressButton.setBackgroundDrawable(progressAnimation);
		progressAnimation.start();
		lineView.startAnimation(moveAnimation);
		scanning = true;
	}

	Timer timer = new Timer();
	TimerTask timerTask = null;

	/**
	 * 定义一个定时器
	 */
	public void scheduleResult() {
		// A task is created only when none is pending; showResult sets the field to null, so each
		// scan after a release gets a new one.
		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					uiHandler.obtainMessage(0).sendToTarget();
				}
			};
		}
		// Fires once after 2000 ms on the Timer's own thread.
		timer.schedule(timerTask, 2000);
	}

	public void stopSound() {
		// The player is stopped and released only while it is playing; otherwise the field is left
		// as it is.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void playScanSound() {
		// A new MediaPlayer is created for every scan and loops until stopSound stops it.
		mediaPlayer = MediaPlayer.create(this, R.raw.scan);
		mediaPlayer.seekTo(0);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopSound();
		// Cancelling the Timer discards any pending result task so that it cannot post after the
		// activity is destroyed.
		timer.cancel();
		if (registerTask != null) {
			registerTask.cancel(true);
		}
		// Exceptions from GCMRegistrar.onDestroy are swallowed so that teardown still completes.
		try {
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		StatsAgent.onResume(MainActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatsAgent.onPause(MainActivity.this);
	}

	public void registerPush() {
		PackageChecker pc = new PackageChecker();
		String packageName = "com.google.android.gsf";
		// Push registration is attempted only when the Google services framework package is
		// installed.
		if (pc.isInstalled(packageName, this)) {
			final String deviceRegId = GCMRegistrar.getRegistrationId(this);
			// An empty ID means the device has no GCM registration yet; the result then arrives in
			// GCMIntentService.onRegistered, which registers with the server.
			if (deviceRegId.equals("")) {
				GCMRegistrar.register(this, new String[] { "YOUR_GCM_SENDER_ID" });
			} else {
				final Context context = this;
				registerTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// With an ID already stored, it is sent to the server again on a
						// background thread because ServerRegistrar works over the network.
						boolean registered = ServerRegistrar.register(context,
								deviceRegId);
						// If the server rejects or cannot be reached, the device unregisters from
						// GCM so that a later launch starts registration again.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						registerTask = null;
					}
				};
				registerTask.execute(null, null, null);
			}

		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called here, so what the back key does depends only on
		// promoManager.
		promoManager.handleBackPressed();
	}

}
