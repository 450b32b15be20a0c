package com.talmelix.fingerprint.scanner;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays short sound resources through a SoundPool that can play up to four sounds at once. init
 * must be called before play; each play loads the resource again and starts it when loading
 * finishes.
 */
public class SoundEffectPlayer {
	private Context context;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> loadedSounds;
	private AudioManager audioManager;

	public void init(Context context) {
		this.context = context;
		// Four streams at most on STREAM_MUSIC; the last argument is the sample-rate quality.
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.loadedSounds = new HashMap<Integer, Integer>();
		this.audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void play(int id) {
		this.soundPool.load(this.context, id, 1);
		// Volume is the music stream's current level as a fraction of its maximum, e.g. 7 of 15
		// gives about 0.47; the float cast keeps the division from truncating to 0.
		final float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 加载完成后播放
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			public void onLoadComplete(SoundPool soundPool, int loadId,
					int status) {
				System.out.println("----------------");
				// Status 0 means the load succeeded; failed loads are skipped without playing.
				if (status == 0) {
					soundPool.play(loadId, volume, volume, 1, 0, 1.0f);
				}
			}
		});

	}

}
