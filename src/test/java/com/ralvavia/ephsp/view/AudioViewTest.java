/*
 * Exercises HomeActivity's audio panel through the Page helper. Numbered requests go to the page
 * and their answers are read back: 25 opens the panel, 7 and 8 start and stop a recording, and 13,
 * 14 and 15 play, pause and stop. Buttons are also clicked directly. setUp starts answering
 * content 71 and gives Robolectric a synthetic microphone and a media player whose every source
 * lasts 5000 ms. Recordings are checked by waiting for the MP3 to stop growing and then decoding
 * it with jump3r, while the recording and playing flags in AppGlobal show the panel's state.
 */
package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.Device;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioViewTest {
	private AppContext app;
	private Page page;

	@Before
	public void setUp() throws Exception {
		page = Page.ofStudent();
		app = (AppContext) page.home.getApplication();
		page.startAnswer(71, 8, "");
		// The microphone: a 440 Hz tone, at about ten times the real pace.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample count is kept across calls, so the tone runs on without a jump between
			// buffers.
			private long n;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes 16-bit little-endian samples two bytes at a time; an odd last byte is
				// left untouched.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 44100.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				try {
					// size bytes hold size/2 samples, which is size/88.2 ms of sound at 44100
					// samples a second; sleeping size/900 ms delivers it about ten times faster,
					// e.g. 8820 bytes hold 100 ms and arrive after 9 ms.
					Thread.sleep(size / 900);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		// Every media source reports 5000 ms, which the panel shows as 00:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	private File dir() {
		// The answer folder for the content started in setUp; the arguments match startAnswer(71,
		// 8, ...).
		return new File(MyUtils.getAContentFileDir(8, "1001", 2, 71));
	}

	/**
	 * In these tests ifself 1 goes with an existing file named by fn and 0 with a new recording;
	 * maxtime becomes file_aud_maxtime.
	 */
	private String panel(int ifself, String fn, String aurl, int maxtime) {
		return "{\"id\":\"r1\",\"ifself\":" + ifself + ",\"fn\":\"" + fn + "\",\"aurl\":\"" + aurl + "\",\"ct\":\"2026-12-15\",\"file_aud_maxtime\":" + maxtime + "}";
	}

	private View view(int id) {
		return page.home.findViewById(id);
	}

	private void idle(long ms) {
		// Advances the looper's clock by ms and runs whatever falls due, without waiting in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void waitForFile(File f) throws Exception {
		long[] last = {-1};
		Device.waitFor(() -> {
			long now = f.length();
			// The file counts as written once it is non-empty and its length has held still
			// between two polls, which are 20 ms apart.
			boolean done = now > 0 && now == last[0];
			last[0] = now;
			return done;
		});
	}

	private static void assertDecodes(File mp3) throws Exception {
		File wav = File.createTempFile("decoded", ".wav");
		assertEquals(0, new de.sciss.jump3r.Main().run(new String[] {"--silent", "--decode", mp3.getPath(), wav.getPath()}));
		// A successful decode must yield more than the 44-byte WAV header plus 44100 bytes of
		// samples.
		assertTrue(wav.length() > 44 + 44100);
	}

	@Test
	public void opensThePanelWithAnExistingRecording() throws Exception {
		dir().mkdirs();
		Files.write(new File(dir(), "a_old.mp3").toPath(), new byte[] {1, 2, 3});
		page.send(25, panel(1, "a_old.mp3", "", 120));
		// An existing recording hides the record button and offers play and delete instead.
		assertEquals(View.VISIBLE, view(R.id.audio_content).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_start_record).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_play_record).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_del_record).getVisibility());
		assertEquals("00:05", ((TextView) view(R.id.audio_totaltime)).getText().toString());
	}

	@Test
	public void aPanelRequestMissingItsKeysAnswers2() throws Exception {
		// Without fn, aurl and the other keys, the request answers code 2.
		assertEquals("2", page.ask(25, "{\"id\":\"r1\"}")[0]);
	}

	@Test
	public void recordsAndStopsOnlyAfterTwoSeconds() throws Exception {
		page.send(25, panel(0, "", "", 120));
		// The host tells the views added to the shown window that it shows, as a device does.
		page.home.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		view(R.id.btn_start_record).performClick();
		assertEquals(1, app.getMyAppGlobal().getMyAudioISRec());
		String name = app.getMyAppGlobal().getMySysRec().getAnswer();
		assertTrue(name, name.matches("a_1001_\\d{14}\\.mp3"));

		view(R.id.btn_stop_record).performClick();
		// Stopping right after the start only shows a warning, and recording goes on.
		assertEquals(View.VISIBLE, view(R.id.record_warning).getVisibility());
		assertEquals(page.home.getString(R.string.record_warning_hint2), ((TextView) view(R.id.hint_content)).getText().toString());
		assertEquals(1, app.getMyAppGlobal().getMyAudioISRec());

		// Real time lets the recorder thread gather sound; the looper clock then moves on 3.5 s,
		// past the two-second floor, and the panel shows 00:03.
		Thread.sleep(300);
		idle(3500);
		view(R.id.btn_stop_record).performClick();
		assertEquals(0, app.getMyAppGlobal().getMyAudioISRec());
		assertEquals("00:03", ((TextView) view(R.id.audio_totaltime)).getText().toString());
		File mp3 = new File(dir(), name);
		waitForFile(mp3);
		assertDecodes(mp3);
	}

	@Test
	public void recordsForThePageUntilTheMaximumTime() throws Exception {
		// With a one-second limit, the recording started below ends on its own without a stop
		// request.
		page.send(25, panel(0, "", "", 1));
		String[] answer = page.ask(7, "{\"activity_id\":8,\"user_id\":\"1001\",\"assignment_id\":1,\"file_aud_maxtime\":1}");
		assertEquals("0", answer[0]);
		String name = new JSONObject(answer[2]).getString("fn");
		assertEquals(page.home.getString(R.string.record_warning_hint3), ((TextView) view(R.id.hint_content)).getText().toString());
		File mp3 = new File(dir(), name);
		waitForFile(mp3);
		assertDecodes(mp3);
	}

	@Test
	public void refusesARecordingWhileRecordingOrPlaying() throws Exception {
		page.send(25, panel(0, "", "", 120));
		String record = "{\"activity_id\":8,\"user_id\":\"1001\",\"assignment_id\":1,\"file_aud_maxtime\":120}";
		page.send(7, record);
		String name = app.getMyAppGlobal().getMySysRec().getAnswer();
		// Stopping answers the file name in the fn key.
		assertEquals("{\"fn\" : \"" + name + "\"}", page.ask(8, "{}")[2]);
		File mp3 = new File(dir(), name);
		long whole = mp3.length();
		Thread.sleep(300);
		// The length holds after a pause, so the file is complete once stop has answered.
		assertEquals(whole, mp3.length());

		page.send(7, record);
		// A second start while recording answers 3.
		assertEquals("3", page.ask(7, record)[0]);
		page.send(8, "{}");

		String play = "{\"id\":\"r1\",\"aurl\":\"\",\"fn\":\"" + name + "\"}";
		page.send(13, play);
		// While playing, a start answers 4; once playback stops, a start is accepted again.
		assertEquals("4", page.ask(7, record)[0]);
		assertEquals("0", page.ask(15, play)[0]);
		page.send(7, record);
		assertEquals(1, app.getMyAppGlobal().getMyAudioISRec());
		page.send(8, "{}");
	}

	@Test
	public void playsPausesResumesAndStops() throws Exception {
		dir().mkdirs();
		Files.write(new File(dir(), "a_1.mp3").toPath(), new byte[] {1});
		page.send(25, panel(1, "a_1.mp3", "", 120));
		String play = "{\"id\":\"r9\",\"aurl\":\"\",\"fn\":\"a_1.mp3\"}";
		page.send(13, play);
		assertEquals(1, app.getMyAppGlobal().getMyAudioISPlay());
		idle(1000);
		assertEquals("0", page.ask(14, play)[0]);
		// Reaches into the panel, which is the bar's parent, for its MediaPlayer so the position
		// can be read.
		android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(view(R.id.rl_al_audiocontrolbar).getParent(), "mp_myaudio");
		int paused = player.getCurrentPosition();
		assertTrue(paused >= 1000);
		page.send(13, play);
		// Playing again resumes at the paused position instead of starting over.
		assertEquals(paused, player.getCurrentPosition());
		idle(4500);
		// Another 4.5 s runs past the 5000 ms end, and the page gets the completion answer for r9.
		assertEquals("{\"id\" : \"r9\"}", page.answer(13)[2]);

		page.send(13, play);
		assertEquals("0", page.ask(15, play)[0]);
		assertTrue(!player.isPlaying());

		// A missing local file with no aurl answers 3 with the not-found message.
		String[] missing = page.ask(13, "{\"id\":\"r9\",\"aurl\":\"\",\"fn\":\"gone.mp3\"}");
		assertEquals("3", missing[0]);
		assertEquals(page.home.getString(R.string.T_Error_Message_FileNotExist), missing[1]);

		page.send(13, "{\"id\":\"r10\",\"aurl\":\"http://app.example/ephss1.2/a.mp3\",\"fn\":\"gone.mp3\"}");
		// With aurl set, the missing local file is fetched and then played.
		Device.waitFor(() -> app.getMyAppGlobal().getMyAudioISPlay() == 1);

		String bad = "http://app.example/ephss1.2/bad.mp3";
		// The player throws when given this address, and the panel must still close its loading
		// dialog.
		ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(bad), new java.io.IOException("unreadable"));
		page.send(13, "{\"id\":\"r11\",\"aurl\":\"" + bad + "\",\"fn\":\"\"}");
		Object panel = view(R.id.rl_al_audiocontrolbar).getParent();
		// The dialog is read after the request, since the panel may make a new one for each
		// request.
		android.app.ProgressDialog loading = org.robolectric.util.ReflectionHelpers.getField(panel, "progressDialog");
		Device.waitFor(() -> !loading.isShowing());

		page.send(13, "{\"id\":\"r12\",\"aurl\":\"http://app.example/ephss1.2/a.amr\",\"fn\":\"\"}");
		android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		long amr = org.robolectric.util.ReflectionHelpers.getField(panel, "mTaskId");
		// The .amr address goes through DownloadManager; marking the request failed and
		// broadcasting completion must close the download dialog.
		shadowOf(shadowOf(downloads).getRequest(amr)).setStatus(android.app.DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		android.app.ProgressDialog download = org.robolectric.util.ReflectionHelpers.getField(panel, "progressDialog");
		Device.waitFor(() -> !download.isShowing());
	}

	@Test
	public void deletesMinimisesAndSetsTheVolume() throws Exception {
		dir().mkdirs();
		File old = new File(dir(), "a_old.mp3");
		Files.write(old.toPath(), new byte[] {1});
		page.send(25, panel(1, "a_old.mp3", "", 120));
		android.widget.SeekBar volume = (android.widget.SeekBar) view(R.id.seekBar);
		// Calling the internal setter with fromUser true fires the change listener as a drag
		// would, which sets the music stream volume to 3.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, volume, "setProgressInternal",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 3),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
		AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		view(R.id.btn_del_record).performClick();
		assertTrue(!old.exists());
		// Deleting tells the page through this callback URL.
		assertEquals("javascript:bapiStartActionCallback(4,0,'','', 'wapiStartAction')", page.lastUrl());

		Files.write(old.toPath(), new byte[] {1});
		page.send(25, panel(1, "a_old.mp3", "", 120));
		view(R.id.btn_minimize).performClick();
		// After 1000 ms on the looper clock, the page has been told action 6 and the content is
		// hidden.
		idle(1000);
		assertEquals("javascript:wapiStartAction(6,'')", page.lastUrl());
		assertEquals(View.GONE, view(R.id.audio_content).getVisibility());
	}
}
