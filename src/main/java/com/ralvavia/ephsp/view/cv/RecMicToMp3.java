/*
 * start runs record on a new thread. That thread reads 16-bit mono PCM from the microphone,
 * encodes each chunk with LameEncoder and writes the MP3 bytes to the file, until stop clears
 * mIsRecording, the time limit is reached or a step fails. stop joins that thread. Results reach
 * the caller only through the Handler from setHandle, sent from the recording thread; set it
 * before start, because a null handler drops every message.
 */
package com.ralvavia.ephsp.view.cv;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into an MP3 file on its own thread. The handler gets one message: 2 to
 * 8 for a failure, 9 when the maximum time is reached.
 */
public class RecMicToMp3 {
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_CREATE_FILE = 3;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_WRITE_FILE = 7;
	public static final int MSG_ERROR_CLOSE_FILE = 8;
	public static final int MSG_REC_MAXTIME = 9;

	private final String mFilePath;
	private final int mSampleRate;
	private final int mMaxTime;
	private Handler mHandler;
	/**
	 * volatile because stop writes it on the caller's thread while the recording thread reads it
	 * on every loop pass.
	 */
	private volatile boolean mIsRecording = false;
	private Thread mThread;

	/**
	 * @param pFilePath the MP3 file to write
	 * @param pSampleRate samples a second
	 * @param pMaxTime the longest recording in milliseconds
	 */
	public RecMicToMp3(String pFilePath, int pSampleRate, int pMaxTime) {
		mFilePath = pFilePath;
		mSampleRate = pSampleRate;
		mMaxTime = pMaxTime;
	}

	public void setHandle(Handler pHandler) {
		mHandler = pHandler;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public void start() {
		// A second start while recording does nothing, so only one thread ever writes the file.
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/**
	 * Stops the recording; returns when the MP3 file is written and closed.
	 */
	public void stop() {
		mIsRecording = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A negative size means the device cannot record at this rate and format, and nothing has
		// been opened yet.
		if (minBufferSize < 0) {
			fail(MSG_ERROR_GET_MIN_BUFFERSIZE);
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		FileOutputStream output;
		try {
			output = new FileOutputStream(mFilePath);
		} catch (IOException e) {
			audioRecord.release();
			fail(MSG_ERROR_CREATE_FILE);
			return;
		}
		// The encoder's input format matches the recorder's: same rate, 16 bits, one channel,
		// signed, little-endian.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false),
				64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		// Two bytes per mono 16-bit sample: 8000 Hz for 60000 ms gives 8000 × 2 × 60000 / 1000 =
		// 960000 bytes. The multiplication is done in long, so large rates and times don't
		// overflow int.
		long maxBytes = (long) mSampleRate * 2 * mMaxTime / 1000;
		long readBytes = 0;
		int code = 0;
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			code = MSG_ERROR_REC_START;
		}
		while (code == 0 && mIsRecording) {
			// Reading at most the remaining byte budget keeps the recording from running past the
			// limit.
			int n = audioRecord.read(pcm, 0, (int) Math.min(pcm.length, maxBytes - readBytes));
			if (n < 0) {
				code = MSG_ERROR_AUDIO_RECORD;
				break;
			}
			int encoded = n == 0 ? 0 : encoder.encodeBuffer(pcm, 0, n, mp3);
			if (encoded < 0) {
				code = MSG_ERROR_AUDIO_ENCODE;
				break;
			}
			try {
				output.write(mp3, 0, encoded);
			} catch (IOException e) {
				code = MSG_ERROR_WRITE_FILE;
				break;
			}
			readBytes += n;
			if (readBytes >= maxBytes) {
				// Reaching the limit ends the loop and is reported through fail, like a failure,
				// as message 9.
				code = MSG_REC_MAXTIME;
			}
		}
		mIsRecording = false;
		try {
			// stop throws when recording never started, as after MSG_ERROR_REC_START; that is
			// ignored so that the recorder is still released.
			audioRecord.stop();
		} catch (IllegalStateException e) {
		}
		audioRecord.release();
		try {
			// encodeFinish flushes the encoder's held-back frames into the file before it is
			// closed.
			output.write(mp3, 0, encoder.encodeFinish(mp3));
			output.close();
		} catch (IOException e) {
			// An earlier code wins, so a close failure is reported only when nothing else went
			// wrong.
			if (code == 0) {
				code = MSG_ERROR_CLOSE_FILE;
			}
		}
		encoder.close();
		if (code != 0) {
			fail(code);
		}
	}

	private void fail(int pCode) {
		mIsRecording = false;
		if (mHandler != null) {
			mHandler.sendEmptyMessage(pCode);
		}
	}
}
