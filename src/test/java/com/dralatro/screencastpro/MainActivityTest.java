/*
 * Drives MainActivity and its ServiceRecorder through Robolectric, checking what taps and
 * lifecycle steps leave behind: stored preferences, the MediaRecorder's settings, notifications,
 * overlay windows, the show_touches setting and started activities. setUp calls Host.start() each
 * time and keeps the one service it binds, so tests read the service's fields directly. The
 * helpers open the activity, run posted main-looper work, feed a consent result through record(),
 * and wait for background tasks through finishTasks(), which relies on AsyncTask running tasks one
 * at a time.
 */
package com.dralatro.screencastpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The instance Host.start() registered; record() and the assertions read its mediaRecorder and
	 * camera fields.
	 */
	ServiceRecorder service;
	/**
	 * The store the activity restores from and saves to, so tests can seed settings before open()
	 * and read them after.
	 */
	SharedPreferences preferences;

	@Before
	public void setUp() throws Exception
	{
		service = Host.start();
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// keeps the cut screen's module download out of the way
		preferences.edit().putBoolean("LollipopExe", true).commit();
	}

	static void idle()
	{
		// Runs the messages already due on the paused main looper without moving the clock, so
		// work posted during create and resume is done before assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Tasks run one after another: once this one has run, every task begun before it has ended.
	static void finishTasks() throws Exception
	{
		// The empty task queues behind any earlier one; get blocks this thread until it has run
		// and throws TimeoutException after 20 seconds, so a stuck task fails the test instead of
		// hanging it.
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... params)
			{
				return null;
			}
		}.execute().get(20, TimeUnit.SECONDS);
	}

	static MainActivity open()
	{
		// setup() takes the activity through create, start, postCreate, resume and visible; the
		// idle afterwards runs what those steps posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	// Record button, consent given, the delay: returns the recording's MediaRecorder
	MediaRecorder record(MainActivity activity, ScreenCaptureConsent consent)
	{
		activity.findViewById(R.id.recordButton).performClick();
		// The click asks for consent with startActivityForResult; Robolectric only records that
		// request, and it is answered here as the system dialog would answer it.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent.resultIntent());
		// Five seconds of fake time lets a start delay of up to five seconds pass before the
		// recorder is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Read only after the delay: refusedConsentShowsToastAndRecordsNothing shows the field
		// stays null when no recording starts.
		return service.mediaRecorder;
	}

	static ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// the overlay window of that class that the service shows, or null
	static <T extends View> T overlay(Class<T> type)
	{
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The views currently added to the shadowed window manager; a removed overlay no longer
		// appears, which is how tests check that stopping took it away.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
		{
			// Returns the first match, so a second overlay of the same class is never reached.
			if (type.isInstance(view))
				return type.cast(view);
		}
		return null;
	}

	@Test
	public void openMakesFoldersCopiesFfmpegAndRestoresSettings()
	{
		// Settings are seeded before opening, so the widgets below can only show these values if
		// onCreate restores them.
		preferences.edit().putInt("prefFrameRate", 2).putBoolean("checkFront", true).putString("edY", "80").commit();
		MainActivity activity = open();

		assertTrue(new File(utils.recordsDirectory).isDirectory());
		File ffmpeg = activity.getFileStreamPath("ffmpeg");
		// canExecute shows the copy was also made executable, not just written.
		assertTrue(ffmpeg.canExecute());
		assertEquals(ffmpeg.getPath(), utils.ffmpegPath);
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerFrameRate)).getSelectedItemPosition());
		// No delay was seeded, so position 4 is the spinner's value when nothing is stored.
		assertEquals(4, ((Spinner) activity.findViewById(R.id.spinnerDelay)).getSelectedItemPosition());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkFrontCamera)).isChecked());
		assertEquals("80", ((EditText) activity.findViewById(R.id.editFrontSizeY)).getText().toString());
	}

	@Test
	public void firstLaunchSendsTheSetupRequestOnce() throws Exception
	{
		StandInHost.requests.clear();
		open();
		// Waits for background tasks begun by open(), so any request has been made before the list
		// is read.
		finishTasks();
		assertEquals("[/setup.php?soft=screencastpro]", StandInHost.requests.toString());

		// The second launch sees the preferences the first one stored, and the request count must
		// stay at one.
		open();
		finishTasks();
		assertEquals(1, StandInHost.requests.size());
	}

	@Test
	public void unmountedCardShowsErrorAndCloses()
	{
		// Set after Host.start() mounted the card, so the activity finds it unmounted as it opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity activity = open();

		assertEquals(activity.getString(R.string.sdcarderror), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsAreSavedOnChangeBackAndStop()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle();

		// The click alone, with no lifecycle step, must store the box's new state.
		activity.findViewById(R.id.checkSound).performClick();
		assertFalse(preferences.getBoolean("checkSound", true));

		((Spinner) activity.findViewById(R.id.spinnerSize)).setSelection(0);
		// Back press alone, without pause or stop, must write the spinner's position.
		activity.onBackPressed();
		assertEquals(0, preferences.getInt("prefSize", 1));

		((EditText) activity.findViewById(R.id.editFrontSizeX)).setText("64");
		// The typed text is saved here by pausing and stopping the activity.
		controller.pause().stop();
		assertEquals("64", preferences.getString("edX", ""));

		// A fresh activity over the same preferences must show the saved values again.
		activity = open();
		assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerSize)).getSelectedItemPosition());
		assertFalse(((CheckBox) activity.findViewById(R.id.checkSound)).isChecked());
	}

	@Test
	public void recordGivesTheSettingsToTheRecorderAndCloses()
	{
		MainActivity activity = open();
		((Spinner) activity.findViewById(R.id.spinnerSize)).setSelection(0);
		((Spinner) activity.findViewById(R.id.spinnerChannel)).setSelection(1);
		((EditText) activity.findViewById(R.id.editFrontSizeX)).setText("");

		// The emptied front-size field must not prevent the recording from reaching
		// STATE_RECORDING.
		MediaRecorder recorder = record(activity, new ScreenCaptureConsent());

		// The activity closes once the recording starts, leaving the service to run it.
		assertTrue(activity.isFinishing());
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(160, shadow.getVideoWidth());
		assertEquals(235, shadow.getVideoHeight());
		assertEquals(8000000, shadow.getVideoEncodingBitRate());
		assertEquals(30, shadow.getVideoFrameRate());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(44100, shadow.getAudioSamplingRate());
		// Channel spinner position 1, chosen above, must give two audio channels.
		assertEquals(2, shadow.getAudioChannels());
		assertEquals(128000, shadow.getAudioEncodingBitRate());
		File output = new File(shadow.getOutputPath());
		assertEquals(new File(utils.recordsDirectory), output.getParentFile());
		// The name must be screencast_, an 8-digit group, an underscore, a 6-digit group and .mp4.
		assertTrue(output.getName().matches("screencast_\\d{8}_\\d{6}\\.mp4"));
	}

	@Test
	public void refusedConsentShowsToastAndRecordsNothing()
	{
		MainActivity activity = open();
		activity.findViewById(R.id.recordButton).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled result carries no data Intent, as when the user declines the dialog.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		// Ten seconds, twice what record() waits, so a recording would have begun had the refusal
		// been ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertEquals("Permission to record screen denied", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(service.mediaRecorder);
	}

	@Test
	public void stopButtonEndsTheRecording()
	{
		// The first activity closes after starting the recording; the second one must show the
		// running recording on its button.
		MediaRecorder recorder = record(open(), new ScreenCaptureConsent());

		MainActivity activity = open();
		TextView button = (TextView) activity.findViewById(R.id.recordButton);
		assertEquals("Stop", button.getText().toString());
		button.performClick();

		// Released, not just stopped: the stop frees the recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals("Record", button.getTag().toString());
	}

	@Test
	public void buttonReturnsToRecordWhenTheCaptureIsRevoked() throws Exception
	{
		ScreenCaptureConsent consent = new ScreenCaptureConsent();
		record(open(), consent);
		TextView button = (TextView) open().findViewById(R.id.recordButton);
		assertEquals("Stop", button.getText().toString());

		// Calls the onStop callback the app's MediaProjection registered, as the system does when
		// it ends a capture.
		consent.revoke();
		// Half a second of fake time must be enough for the stop to reach the button of the
		// activity that is still open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals("Record", button.getTag().toString());
		assertEquals("Record", button.getText().toString());
	}

	@Test
	public void libraryOpensTheCutScreenOnTheChosenRecording() throws Exception
	{
		MainActivity activity = open();
		// Created after open(), so the list must read the folder when Records starts, not when the
		// main screen opened.
		new File(utils.recordsDirectory, "b.mp4").createNewFile();
		// A file that is not a recording, which the list must leave out, giving one entry.
		new File(utils.recordsDirectory, "notes.txt").createNewFile();

		activity.clickLibrary(null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric does not start the next activity itself; it is built here from the recorded
		// Intent.
		Records records = Robolectric.buildActivity(Records.class, intent).setup().get();
		ListView list = records.getListView();
		assertEquals(1, list.getCount());

		// Position 0 is b.mp4, the only entry; the cut screen's Intent must carry its full path in
		// FILE and the folder in DIRECTORY.
		shadowOf(list).performItemClick(0);
		Intent cut = shadowOf(records).getNextStartedActivity();
		assertEquals(activity_cut_video.class.getName(), cut.getComponent().getClassName());
		assertEquals(new File(utils.recordsDirectory, "b.mp4").getPath(), cut.getStringExtra("FILE"));
		assertEquals(utils.recordsDirectory, cut.getStringExtra("DIRECTORY"));
	}

	@Test
	public void dialogsTwoToFiveBuild()
	{
		MainActivity activity = open();
		for (int id = 2; id <= 5; id++)
			assertNotNull(activity.onCreateDialog(id));
		assertNull(activity.onCreateDialog(1));
	}

	@Test
	public void quitClosesTheScreen()
	{
		MainActivity activity = open();
		activity.clickQuit(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordingOptionsTakeEffectAndTheFloatingButtonStops() throws Exception
	{
		// Registers a front-facing camera with id 0, so the front-camera option has one to open.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		// Notification, show-touches and front-camera options are switched on in stored
		// preferences before the activity restores them.
		preferences.edit().putBoolean("checkNotif", true).putBoolean("checkTouches", true).putBoolean("checkFront", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();

		MediaRecorder recorder = record(controller.get(), new ScreenCaptureConsent());
		// The activity is destroyed while recording, so everything checked below must outlast it
		// in the service.
		controller.pause().stop().destroy();

		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// show_touches must be 1 while recording and go back to 0 once the floating button stops
		// it.
		assertEquals(1, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "show_touches"));
		SurfaceView preview = overlay(SurfaceView.class);
		assertEquals(100, preview.getLayoutParams().width);
		assertEquals(125, preview.getLayoutParams().height);
		// the window system creates the overlay's surface
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		// The service's camera must be previewing once the overlay's surface exists.
		Camera camera = service.camera;
		assertTrue(shadowOf(camera).isPreviewing());

		// The floating stop button is the overlay's Button; clicking it must undo every option
		// switched on above.
		overlay(Button.class).performClick();

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(0, notifications().size());
		assertEquals(0, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "show_touches"));
		assertTrue(shadowOf(camera).isReleased());
		assertNull(overlay(SurfaceView.class));
		assertNull(overlay(Button.class));
	}

	@Test
	public void withoutAFrontCameraTheLogSaysWhy() throws Exception
	{
		// With no camera info registered, there is no front camera to find.
		ShadowCamera.clearCameraInfo();
		MainActivity activity = open();
		((CheckBox) activity.findViewById(R.id.checkFrontCamera)).setChecked(true);

		record(activity, new ScreenCaptureConsent());

		// The recording still runs, only without the camera overlay.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(service.mediaRecorder).getState());
		assertNull(overlay(SurfaceView.class));
		// onBind returns the binder Host registered; cast to RecorderService it gives access to
		// the service's log.
		assertTrue(((RecorderService) service.onBind(null)).getLog().contains("No front camera"));
	}

	@Test
	public void minimalModeShowsItsNotificationUntilUnchecked()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// Checking minimal mode closes the activity at once.
		controller.get().findViewById(R.id.checkMinimal).performClick();
		assertTrue(controller.get().isFinishing());
		// The notification checked next must outlast the destroyed activity.
		controller.pause().stop().destroy();

		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		MainActivity activity = open();
		// A fresh activity shows the box checked, so this click unchecks it and the notification
		// must go.
		activity.findViewById(R.id.checkMinimal).performClick();
		assertEquals(0, notifications().size());
	}

	@Test
	public void anOpenCutScreenClosesWhenACaptureBegins()
	{
		// The cut screen, opened first with an empty Intent, must finish once a capture starts
		// from another activity.
		activity_cut_video cut = CutVideoTest.open(new Intent());
		record(open(), new ScreenCaptureConsent());
		assertTrue(cut.isFinishing());
	}
}
