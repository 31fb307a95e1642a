/*
 * Drives one MediaPlayer at a time, creating a new one for each source. While audio plays, a
 * Runnable reposted on the main looper every 200 ms keeps a SeekBar and a time label in step with
 * it. A stream starts with prepareAsync and plays once prepared; playLocalMedia can swap in a
 * downloaded file mid-play, keeping its position and play state. A-B repeat is stored as fractions
 * of the duration and checked on every tick; the SeekBar counts whole seconds while the player
 * counts milliseconds, and release is the one place that stops ticks and frees the player.
 */
package com.hj.dictation.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.utils.Const;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * 听写音频播放器：播放网络或本地音频，进度条以秒为单位跟随播放，支持A-B复读
 */
public class StreamingMediaPlayer {
	private static final String TAG = "StreamingMediaPlayer";
	/**
	 * A-B looping is checked only at this rate, so playback can run up to about 200 ms past B
	 * before it jumps back.
	 */
	private static final int UPDATE_INTERVAL = 200;

	/**
	 * Must be set through setActionListener before play, pause, completion, errors or
	 * downloadAudio, because they all call it directly.
	 */
	public interface ActionListener {
		public void mediaStart();

		public void mediaPause();

		public void downloadMedia();
	}

	private final SeekBar progressBar;
	private final TextView currentTime;
	private final String itemId;
	/**
	 * Bound to the main looper, so the tick updates the views on the UI thread whichever thread
	 * posted it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer;
	private ActionListener listener;
	/**
	 * Duration in milliseconds, used to turn A-B fractions into positions. It starts as the
	 * caller's estimate and becomes the player's own value once prepared.
	 */
	private int durationMs = 0;
	/** 网络音频是否仍在准备 */
	private boolean preparing = false;
	/** A、B点占音频长度的比例，-1表示未设置 */
	private float startFraction = -1;
	private float endFraction = -1;

	/**
	 * play removes any pending tick before posting, so only one chain of ticks runs at a time.
	 */
	private final Runnable updater = new Runnable() {
		public void run() {
			updateProgress();
			handler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	public StreamingMediaPlayer(Context context, SeekBar progressBar, TextView currentTime, String itemId) {
		this.progressBar = progressBar;
		this.currentTime = currentTime;
		this.itemId = itemId;
	}

	public void setActionListener(ActionListener listener) {
		this.listener = listener;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * 播放网络音频，准备期间Const.isLoading为true
	 */
	public void playStreamMedia(String url, int durationSeconds) throws IOException {
		// The caller's length in seconds sizes the bar before preparation ends, so 95 s gives a
		// bar max of 95. onPrepared then replaces it with the real length.
		setDuration(durationSeconds * 1000);
		mediaPlayer = createPlayer();
		mediaPlayer.setDataSource(url);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Const.isLoading = false;
				preparing = false;
				setDuration(mp.getDuration());
				play();
			}
		});
		// Both flags are raised just before prepareAsync and are cleared in onPrepared or in the
		// error listener.
		Const.isLoading = true;
		preparing = true;
		mediaPlayer.prepareAsync();
	}

	/**
	 * 播放本地音频；afterDownload为true时从正在播放的位置接着播放下载好的文件，
	 * 网络音频仍在准备时算作正在播放，从头播放本地文件
	 */
	public void playLocalMedia(File file, boolean afterDownload) {
		// Without afterDownload, the file plays from 0 and starts at once.
		int position = 0;
		boolean playing = true;
		if (afterDownload) {
			if (mediaPlayer == null || file == null) {
				return; // 还没播放过或没有本地文件，播放器保持原样
			}
			// A stream still preparing has no position yet, so the file keeps position 0 and
			// starts playing. The loading flag that onPrepared would have cleared is cleared here
			// instead.
			if (preparing) {
				Const.isLoading = false;
			} else {
				// Position and play state are read before release, because release sets
				// mediaPlayer to null.
				position = mediaPlayer.getCurrentPosition();
				playing = mediaPlayer.isPlaying();
			}
			// The streaming player is freed before the local one is created, which also stops the
			// tick and clears preparing.
			release();
		}
		try {
			mediaPlayer = createPlayer();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			// prepare is synchronous, so the duration and seekTo below are valid. An IOException
			// frees the player and leaves mediaPlayer null.
			mediaPlayer.prepare();
		} catch (IOException e) {
			LogUtil.e(TAG, itemId + " 本地音频无法播放：" + e.toString());
			release();
			return;
		}
		setDuration(mediaPlayer.getDuration());
		// A stream at 42,300 ms resumes the file at 42,300 ms. If the stream was paused, the bar
		// is only refreshed to that spot.
		mediaPlayer.seekTo(position);
		if (playing) {
			play();
		} else {
			updateProgress();
		}
	}

	/**
	 * Does nothing until a source exists. Restarting the tick chain here is what starts progress
	 * updates.
	 */
	public void play() {
		if (mediaPlayer == null) {
			return;
		}
		mediaPlayer.start();
		listener.mediaStart();
		handler.removeCallbacks(updater);
		handler.post(updater);
	}

	/**
	 * The tick stops even when nothing is playing. mediaPause fires only when playback actually
	 * paused.
	 */
	public void pause() {
		handler.removeCallbacks(updater);
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			listener.mediaPause();
		}
	}

	public void stop() {
		release();
	}

	/**
	 * 跳到进度条上的位置（秒）
	 */
	public void setCurrentPos(int progress) {
		if (mediaPlayer != null) {
			// The SeekBar works in seconds, so progress 30 seeks to 30,000 ms. The views refresh
			// now rather than at the next tick.
			mediaPlayer.seekTo(progress * 1000);
			updateProgress();
		}
	}

	/** 设置A点，参数为占音频长度的比例 */
	public void setStartMillisecond(float fraction) {
		// The value is a fraction of durationMs, so 0.25 of a 120,000 ms track puts A at 30,000
		// ms. Looping begins only once B is also set.
		startFraction = fraction;
	}

	/** 设置B点，参数为占音频长度的比例 */
	public void setEndMillisecond(float fraction) {
		endFraction = fraction;
	}

	/**
	 * Setting both points to -1 turns A-B looping off from the next tick.
	 */
	public void clearFlag() {
		startFraction = -1;
		endFraction = -1;
	}

	public void downloadAudio(String fileName) {
		LogUtil.d(TAG, "下载音频：" + fileName);
		listener.downloadMedia();
	}

	/**
	 * Every player gets the same completion and error handling, and both notify the listener.
	 */
	private MediaPlayer createPlayer() {
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// When playback ends, the tick stops and the bar and label go back to 0.
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(updater);
				progressBar.setProgress(0);
				currentTime.setText(StringUtil.secondToTime(0));
				listener.mediaPause();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Returning true marks the error as handled, so the completion listener is not also
			// called. mediaPlayer is null afterwards.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtil.e(TAG, itemId + " 播放出错：" + what + "," + extra);
				Const.isLoading = false;
				release();
				listener.mediaPause();
				return true;
			}
		});
		return player;
	}

	/**
	 * A second call finds mediaPlayer null and only clears the tick and the preparing flag.
	 */
	private void release() {
		handler.removeCallbacks(updater);
		preparing = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The bar max counts whole seconds, so 95,800 ms gives 95.
	 */
	private void setDuration(int ms) {
		durationMs = ms;
		progressBar.setMax(ms / 1000);
	}

	/**
	 * 进度条和当前时间跟随播放位置；A、B点都已设置时，到达B点后回到A点
	 */
	private void updateProgress() {
		if (mediaPlayer == null) {
			return;
		}
		int position = mediaPlayer.getCurrentPosition();
		// Looping needs both points set. With A at 0.25 and B at 0.5 on a 120,000 ms track, once
		// the position reaches 60,000 ms it seeks back to 30,000 ms and shows 30 s.
		if (startFraction >= 0 && endFraction >= 0 && position >= endFraction * durationMs) {
			position = (int) (startFraction * durationMs);
			mediaPlayer.seekTo(position);
		}
		// Integer division shows whole seconds, so 61,999 ms shows 61.
		progressBar.setProgress(position / 1000);
		currentTime.setText(StringUtil.secondToTime(position / 1000));
	}
}
