/*
 * Plays short sound effects through one shared SoundPool, loading each sample on its first request
 * and caching its sample id by index. playSoundAtIdx checks DataManager's sound setting and the
 * ring volume, plays a cached sample at once, or else loads it and plays it from the load-complete
 * callback.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class SndManager implements MediaPlayer.OnPreparedListener {
	private static final String TAG = "CloneCam_SndManager";
	/**
	 * Created when the class is loaded, so sharedManager returns this instance.
	 */
	private static SndManager _pSnd = new SndManager();
    private SoundPool _pool;
    private int[] _arrSampleId = new int[6];	// each sound is loaded once, then played again from the pool
    
    private SndManager() {
    	_pool = null;
    	initManager();
    }
    
	public static SndManager sharedManager() {
		if (_pSnd == null) {
			Log.i(TAG, "SndManager is not initialized");
		}
		
		return _pSnd;
	}
    
	private void initManager() {
		// Allows up to five streams at once on the music stream.
		_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}
	
	public void playSoundAtIdx(final Context context, int a_nIdx) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// When sound is off or the ring volume is zero, nothing is played or loaded.
		if (!DataManager.sharedManager().isSoundOn() || currentVolume == 0) {
			return;
		}
		// An index outside 0 to 5 throws here; a zero entry means not loaded yet.
		if (_arrSampleId[a_nIdx] != 0) {
			_pool.play(_arrSampleId[a_nIdx], currentVolume, currentVolume, 1, 0, 1f);
			return;
		}
		
		switch (a_nIdx) {
		case ENUMER.SND_TAG_BIFF:
			_arrSampleId[a_nIdx] = _pool.load(context, R.raw.biff, 1);
			break;
		case ENUMER.SND_TAG_FOCUS:
			_arrSampleId[a_nIdx] = _pool.load(context, R.raw.focus, 1);
			break;
		case ENUMER.SND_TAG_STB1:
			_arrSampleId[a_nIdx] = _pool.load(context, R.raw.stb1, 1);
			break;
		case ENUMER.SND_TAG_STB2:
			_arrSampleId[a_nIdx] = _pool.load(context, R.raw.stb2, 1);
			break;
		case ENUMER.SND_TAG_STB3:
			_arrSampleId[a_nIdx] = _pool.load(context, R.raw.stb3, 1);
			break;
		case ENUMER.SND_TAG_TIMER:
			_arrSampleId[a_nIdx] = _pool.load(context, R.raw.timer3, 1);
			break;
		}
		// play the sample as soon as it has finished loading
		_pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Uses the volume read by the request that started the load.
				soundPool.play(sampleId, currentVolume, currentVolume, 1, 0, 1f);				
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}
}
