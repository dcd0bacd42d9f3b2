/*
 * Robolectric tests of the cut screen cover loading the given file, preview playback, moving the
 * range thumbs and the cut itself, which uses real ffmpeg and ffprobe from the machine's PATH.
 * They also cover fetching the module on the first open. Each test starts Host, sets LollipopExe,
 * and opens the main screen through MainActivityTest before it builds the cut activity. Work
 * posted to the main looper runs only when a test calls idleFor, so most steps are followed by an
 * idle.
 */
package com.dralatro.screencastpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CutVideoTest
{
	File clip;
	SharedPreferences preferences;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With LollipopExe set, the cut screen treats the module as present. The two fetch tests
		// remove it.
		preferences.edit().putBoolean("LollipopExe", true).commit();
		MainActivityTest.open();
		// Only a path here. Most tests never create the file, and only makeClip and the
		// broken-video test write to it.
		clip = new File(utils.recordsDirectory, "clip.mp4");
	}

	static void idleFor(long ms)
	{
		// Advances the main looper's clock by ms and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String run(String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Returns the first output line only. The exit code must be 0, and a tool missing from
		// PATH throws from start.
		String output = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertEquals(0, process.waitFor());
		return output;
	}

	// a 4 second clip, every frame a key frame
	void makeClip() throws Exception
	{
		// -g 1 lets a copy cut start exactly on any whole second, so the output length can be
		// checked.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10", "-g", "1", "-y", clip.getPath());
	}

	static activity_cut_video open(Intent intent)
	{
		// setup runs create, start and resume. The short idle then lets work posted during them
		// run.
		activity_cut_video cut = Robolectric.buildActivity(activity_cut_video.class, intent).setup().get();
		idleFor(10);
		return cut;
	}

	static activity_cut_video open(String file)
	{
		return open(new Intent().putExtra("FILE", file).putExtra("DIRECTORY", utils.recordsDirectory));
	}

	// the device's player has loaded the video
	static void prepared(activity_cut_video cut, int durationMs)
	{
		// No real player runs, so the test sets the duration itself and fires onPrepared as a
		// player would after loading.
		ShadowVideoView video = shadowOf(cut.videoView);
		video.setDuration(durationMs);
		video.getOnPreparedListener().onPrepared(null);
		idleFor(100);
	}

	static String text(activity_cut_video cut, int id)
	{
		return ((TextView) cut.findViewById(id)).getText().toString();
	}

	static void touch(View view, int action, float fraction)
	{
		// x is a fraction of the width, so 0 is the left edge and 1 the right edge. y is the
		// middle of the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fraction * view.getWidth(), view.getHeight() / 2f, 0));
	}

	static void waitForCut() throws Exception
	{
		// Polls up to 100 times until the progress dialog closes, about 10 s in all. Each round
		// sleeps 100 ms of real time so ffmpeg can progress, then advances the looper a second so
		// the screen can react.
		for (int i = 0; i < 100 && activity_cut_video.progressDialog.isShowing(); i++)
		{
			Thread.sleep(100);
			idleFor(1000);
		}
	}

	@Test
	public void openLoadsTheVideoAndSpansTheRange()
	{
		activity_cut_video cut = open(clip.getPath());
		assertEquals(Uri.fromFile(clip).toString(), shadowOf(cut.videoView).getVideoURIString());

		// 4250 ms shows as 00:00:04 at the end, so the range labels keep whole seconds.
		prepared(cut, 4250);
		LinearLayout bar = (LinearLayout) cut.findViewById(R.id.layoutSeekBar);
		assertTrue(bar.getChildAt(0) instanceof RangeSeekBar);
		assertEquals(View.VISIBLE, cut.findViewById(R.id.layoutPlusMoins).getVisibility());
		// The range labels are HH:MM:SS, while currentPos below adds milliseconds.
		assertEquals("00:00:00", text(cut, R.id.startPos));
		assertEquals("00:00:04", text(cut, R.id.endPos));
	}

	@Test
	public void previewPlaysPausesAndStopsAtTheEndMark()
	{
		activity_cut_video cut = open(clip.getPath());
		prepared(cut, 4000);

		cut.play(null);
		assertTrue(cut.videoView.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(cut.playButton.getDrawable()).getCreatedFromResId());
		// seekTo only moves the shadow's position. The idle lets the screen refresh currentPos.
		cut.videoView.seekTo(2500);
		idleFor(100);
		assertEquals("00:00:02:500", text(cut, R.id.currentPos));

		// Reaching the 4000 ms end mark pauses playback and brings back the play icon.
		cut.videoView.seekTo(4000);
		idleFor(20);
		assertFalse(cut.videoView.isPlaying());
		assertEquals(R.drawable.play, shadowOf(cut.playButton.getDrawable()).getCreatedFromResId());

		// Two presses play and then pause.
		cut.play(null);
		cut.play(null);
		assertFalse(cut.videoView.isPlaying());

		cut.play(null);
		// Stop pauses and resets the position to zero.
		cut.stopVideo(null);
		assertFalse(cut.videoView.isPlaying());
		assertEquals("00:00:00:000", text(cut, R.id.currentPos));
	}

	@Test
	public void thumbsMoveByDragPlusMinusAndSetPosition()
	{
		activity_cut_video cut = open(clip.getPath());
		// With a 10 s video, a fraction of the bar maps to seconds directly, so 0.5 gives 5 s.
		prepared(cut, 10000);
		View bar = ((LinearLayout) cut.findViewById(R.id.layoutSeekBar)).getChildAt(0);

		// drag the end thumb to the middle
		touch(bar, MotionEvent.ACTION_DOWN, 1);
		// The down at the right edge picked the end thumb, and the move goes to 0.7. The up at 0.5
		// sets the value the label shows, 00:00:05.
		touch(bar, MotionEvent.ACTION_MOVE, 0.7f);
		touch(bar, MotionEvent.ACTION_UP, 0.5f);
		assertTrue(RangeSeekBar.endThumbSelected);
		assertEquals("00:00:05", text(cut, R.id.endPos));

		// Plus and minus step the thumb picked by the last touch by one second.
		cut.findViewById(R.id.btnPlus).performClick();
		assertEquals("00:00:06", text(cut, R.id.endPos));
		cut.findViewById(R.id.btnMoins).performClick();
		cut.findViewById(R.id.btnMoins).performClick();
		assertEquals("00:00:04", text(cut, R.id.endPos));

		// the start thumb
		touch(bar, MotionEvent.ACTION_DOWN, 0);
		// The thumbs are apart, so a touch at 0 is nearer the start thumb.
		touch(bar, MotionEvent.ACTION_UP, 0);
		assertFalse(RangeSeekBar.endThumbSelected);
		cut.findViewById(R.id.btnPlus).performClick();
		assertEquals("00:00:01", text(cut, R.id.startPos));

		cut.play(null);
		// setPosElement moves the start thumb, the one now picked, to the playback position in
		// whole seconds. 2300 ms gives 00:00:02.
		cut.videoView.seekTo(2300);
		cut.setPosElement(null);
		assertEquals("00:00:02", text(cut, R.id.startPos));
	}

	@Test
	public void endThumbDragAfterMinusOnTheStartShowsTheNewEnd()
	{
		activity_cut_video cut = open(clip.getPath());
		prepared(cut, 10000);
		View bar = ((LinearLayout) cut.findViewById(R.id.layoutSeekBar)).getChildAt(0);
		// Set by hand because the flag is static and keeps the last test's value.
		RangeSeekBar.endThumbSelected = false;
		cut.findViewById(R.id.btnPlus).performClick();
		cut.findViewById(R.id.btnMoins).performClick();

		// The end thumb is dragged to 0.5 after the start thumb was moved by plus and minus, and
		// its label must still follow to 5 s.
		touch(bar, MotionEvent.ACTION_DOWN, 1);
		touch(bar, MotionEvent.ACTION_UP, 0.5f);

		assertEquals("00:00:05", text(cut, R.id.endPos));
	}

	@Test
	public void cutWritesTheChosenRange() throws Exception
	{
		makeClip();
		MainActivity main = MainActivityTest.open();
		// Goes through the main screen, the library and an item click, so the cut screen gets the
		// extras that Records builds.
		main.clickLibrary(null);
		Records records = Robolectric.buildActivity(Records.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Item 0 is the first .mp4 in sorted order in the records folder, which the test expects
		// to be clip.mp4.
		shadowOf(records.getListView()).performItemClick(0);
		activity_cut_video cut = open(shadowOf(records).getNextStartedActivity());
		prepared(cut, 4000);

		RangeSeekBar.endThumbSelected = false;
		// The start moves to 1 s, so the cut spans 1 to 4 s and should last about 3 s.
		cut.findViewById(R.id.btnPlus).performClick();
		cut.clickCut(null);
		waitForCut();

		// The expected name is clip_1.mp4, the first free name buildOutputPath gives for clip.
		File output = new File(utils.recordsDirectory, "clip_1.mp4");
		assertEquals("Success\n" + output.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(cut.isFinishing());
		// The new file must be added to MediaStore as an mp4 video.
		ShadowContentResolver.InsertStatement insert = shadowOf(cut.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("video/mp4", insert.getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
		double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", output.getPath()));
		// ffprobe's container duration is allowed to be off by up to 0.2 s.
		assertEquals(3.0, seconds, 0.2);
	}

	@Test
	public void cutOfABrokenVideoShowsTheError() throws Exception
	{
		// Text in an .mp4 file makes ffmpeg fail.
		FileWriter writer = new FileWriter(clip);
		writer.write("not a video");
		writer.close();
		activity_cut_video cut = open(clip.getPath());
		prepared(cut, 4000);

		cut.clickCut(null);
		waitForCut();

		assertEquals("An error occurred during the cut process... sorry :-(", ShadowToast.getTextOfLatestToast());
		// After a failed cut the screen stays open.
		assertFalse(cut.isFinishing());
	}

	@Test
	public void withoutAFileNothingLoadsAndCutDoesNothing()
	{
		// With no FILE extra, no video loads, and clickCut neither shows a dialog nor finishes the
		// screen.
		activity_cut_video cut = open(new Intent());

		assertNull(shadowOf(cut.videoView).getVideoURIString());
		cut.clickCut(null);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(cut.isFinishing());
	}

	@Test
	public void firstOpenDownloadsTheLollipopModuleOnce() throws Exception
	{
		// Removing LollipopExe makes the cut screen fetch the module when it opens.
		preferences.edit().remove("LollipopExe").commit();
		File ffmpeg = RuntimeEnvironment.getApplication().getFileStreamPath("ffmpeg");
		// An old file that the fetch must replace.
		Files.write(ffmpeg.toPath(), "old".getBytes());
		// Cleared so that the count below covers only this open.
		StandInHost.requests.clear();

		open(clip.getPath());
		MainActivityTest.finishTasks();

		// The written file must match stubs/res/raw/ffmpeg byte for byte and be executable.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/res/raw/ffmpeg")), Files.readAllBytes(ffmpeg.toPath()));
		assertTrue(ffmpeg.canExecute());
		assertTrue(preferences.getBoolean("LollipopExe", false));
		assertEquals(3, preferences.getInt("procValue", 0));
		int requests = StandInHost.requests.size();
		assertTrue(requests > 0);

		// A second open with the flag now set must make no more requests.
		open(clip.getPath());
		MainActivityTest.finishTasks();
		assertEquals(requests, StandInHost.requests.size());
	}

	@Test
	public void aFailedExtractionLeavesTheModuleToFetchAgain() throws Exception
	{
		preferences.edit().remove("LollipopExe").commit();
		File ffmpeg = RuntimeEnvironment.getApplication().getFileStreamPath("ffmpeg");
		// A directory at the module's path makes writing the module fail.
		ffmpeg.delete();
		ffmpeg.mkdir();

		open(clip.getPath());
		MainActivityTest.finishTasks();

		// The flag stays unset, so the next open tries again.
		assertFalse(preferences.getBoolean("LollipopExe", false));
	}
}
