/*
 * Robolectric tests drive MainActivity's scan by dispatching touches to the finger view and read
 * its private state by reflection. setUp gives ShadowMediaPlayer media info for the scan sound,
 * then builds the activity. Holding the finger should start looping sound, repeating vibration and
 * the animations. After the timer, one of seven result images, the ding sound and the final info
 * drawable should appear. Lifting early should show the unfinished image, which the timer then
 * leaves in place.
 */
package com.talmelix.fingerprint.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		// ShadowMediaPlayer accepts only data sources it has media info for; here the duration is
		// 500 ms and the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ "com.talmelix.fingerprint.scanner/" + R.raw.scan), new ShadowMediaPlayer.MediaInfo(500, 0));
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	private void touch(int action) {
		// Sends a single-pointer event at (0,0) with zero times; only the action differs between
		// calls.
		activity.findViewById(R.id.iv_finger).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private int shownResult() {
		ImageView result = activity.findViewById(R.id.iv_result);
		// Identifies the shown image by the drawable resource id that Robolectric recorded when
		// the drawable was created.
		return shadowOf(result.getDrawable()).getCreatedFromResId();
	}

	private static void waitForTimer() throws InterruptedException {
		// Waits 2.5 s of real time, then idles the main looper so that work the timer posted there
		// runs before the assertions.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithItsViews() {
		int[] ids = { R.id.iv_finger, R.id.iv_line, R.id.iv_result, R.id.iv_progress, R.id.iv_info };
		for (int id : ids) {
			assertNotNull(activity.findViewById(id));
		}
		// A non-null promoManager shows that setup created it.
		assertNotNull(ReflectionHelpers.getField(activity, "promoManager"));
	}

	@Test
	public void holdingScansAndShowsResultAfterTwoSeconds() throws Exception {
		touch(MotionEvent.ACTION_DOWN);
		// mediaPlayer is static, so it is read from the class; the later assertions expect it to
		// be null once the scan ends.
		MediaPlayer player = ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		// Pattern {1, 100} with repeat index 0 loops the whole pattern until the vibration is
		// cancelled.
		assertArrayEquals(new long[] { 1, 100 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.iv_info).getBackground()).isRunning());
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.iv_progress).getBackground()).isRunning());
		assertNotNull(activity.findViewById(R.id.iv_line).getAnimation());

		waitForTimer();
		assertTrue(Arrays.asList(R.drawable.p9, R.drawable.p10, R.drawable.p11, R.drawable.p12,
				R.drawable.p13, R.drawable.p14, R.drawable.p15).contains(shownResult()));
		SoundEffectPlayer soundPlayer = ReflectionHelpers.getField(activity, "soundPlayer");
		SoundPool pool = ReflectionHelpers.getField(soundPlayer, "soundPool");
		// SoundEffectPlayer plays a sound once SoundPool reports it loaded. The activity's ding2
		// plays when its load succeeds, while the scan sound requested here stays silent because
		// its load fails.
		soundPlayer.play(R.raw.scan);
		shadowOf(pool).notifyResourceLoaded(R.raw.ding2, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ding2));
		shadowOf(pool).notifyResourceLoaded(R.raw.scan, false);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.scan));
		assertFalse(vibrator.isVibrating());
		// The finished scan clears the static player as well as stopping the vibration.
		assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer"));
		assertEquals(R.drawable.p16,
				shadowOf(activity.findViewById(R.id.iv_info).getBackground()).getCreatedFromResId());
	}

	@Test
	public void liftingEarlyShowsUnfinishedScan() throws Exception {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		assertEquals(R.drawable.p3, shownResult());
		assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "mediaPlayer"));
		waitForTimer();
		// The timer firing after an early lift must not replace the unfinished image.
		assertEquals(R.drawable.p3, shownResult());
	}

	@Test
	public void backFinishes() {
		activity.onBackPressed();
		// Pressing back must end the activity.
		assertTrue(activity.isFinishing());
	}
}
