/*
 * Holds recording options that the app's screens set one by one through the binder onBind returns
 * for this API level. startRecording begins a capture after the delay taken from string_delay. On
 * API 21 and later, a MediaProjection draws a VirtualDisplay onto the input surface of a
 * MediaRecorder. Below that, su runs ffmpeg on the framebuffer, and a thread reads its error
 * output until it exits. Both paths call captureBegun once capture runs and captureEnded when it
 * stops. These turn the notification, show_touches, the camera overlay and the floating Stop
 * button on and off.
 */
package com.dralatro.screencastpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Records the screen. On API 21 and later through a MediaProjection into a MediaRecorder
// (RecorderService); below, by running the app's ffmpeg as root on the framebuffer
// (IServiceRecorder).
public class ServiceRecorder extends Service
{
	// video bitrate: "8000000" on API 21+, "-b 8000000" below
	String videoBitrate = "";
	/**
	 * API 21+ parses samplingRate and soundBitrate with Integer.parseInt only when a recording
	 * begins. Below that they go into the ffmpeg command as text.
	 */
	String samplingRate = "";
	int channels = 1;
	String soundBitrate = "";
	// frame rate: "30" on API 21+, "-r 30" below
	String frameRate = "";
	// position in string_delay
	int delayIndex = 0;
	// API 21+: position in size_array (0 half, 1 two thirds, else full)
	int sizeIndex = 2;
	// below API 21: "-s WxH" or ""
	String sizeOption = "";
	boolean audioEnabled = false;
	boolean notificationEnabled = false;
	boolean showTouches = false;
	boolean frontCamera = false;
	int cameraWidth = 0;
	int cameraHeight = 0;
	/**
	 * floatingButton is set by setFloatingButton from the app's screens, and minimalNotification
	 * mirrors setMinimalNotification.
	 */
	boolean floatingButton = false;
	boolean minimalNotification = false;

	/**
	 * A StringBuffer, because the ffmpeg reader thread appends to it while getLog may read it from
	 * another thread.
	 */
	private final StringBuffer log = new StringBuffer();
	/**
	 * Delayed starts, the projection callback and the captureEnded posted by the reader thread all
	 * run on this main-looper handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Separate ids let both notifications show at once and be cancelled one at a time. They also
	 * serve as PendingIntent request codes.
	 */
	private static final int RECORDING_NOTIFICATION = 1;
	private static final int MINIMAL_NOTIFICATION = 2;
	// a capture runs (after the delay, until the recording ends)
	private boolean capturing = false;
	Camera camera;
	private View cameraOverlay;
	private View stopButton;

	// API 21+
	private boolean recording = false;
	MediaRecorder mediaRecorder;
	private MediaProjection projection;
	private VirtualDisplay virtualDisplay;

	// below API 21
	private Process process;

	/**
	 * It is registered with the main handler, so onStop runs on the main thread.
	 */
	private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback()
	{
		@Override
		public void onStop()
		{
			// the capture was revoked: the recording ends on its own
			endProjectionRecording();
		}
	};

	/**
	 * The start runnables are fields so that the end methods can remove a start still waiting out
	 * its delay.
	 */
	private final Runnable beginProjectionRunnable = new Runnable()
	{
		public void run()
		{
			beginProjectionRecording();
		}
	};

	private final Runnable beginRootRunnable = new Runnable()
	{
		public void run()
		{
			beginRootRecording();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// The API 21+ interface takes the size as an index and plain numbers. The older one takes
		// ready-made ffmpeg options and has no setSizeIndex.
		if (Build.VERSION.SDK_INT >= 21)
		{
			return projectionBinder;
		}
		return legacyBinder;
	}

	private int delayMs()
	{
		// delayIndex must be a valid position in string_delay, and the item there must be whole
		// seconds. An item of 5 gives 5000 ms, and an item that is not a number throws from
		// startRecording.
		String[] delays = getResources().getStringArray(R.array.string_delay);
		return Integer.parseInt(delays[delayIndex]) * 1000;
	}

	private String newRecordingPath()
	{
		// The name carries the start time to the second, so the Records list, sorted as strings,
		// shows the recordings in time order.
		String name = "screencast_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
		return new File(utils.recordsDirectory, name).getPath();
	}

	private void log(String message)
	{
		log.append(message).append('\n');
	}

	private WindowManager windowManager()
	{
		return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	// an ongoing notification; tapping it opens MainActivity
	private void showNotification(int id, String text)
	{
		// With flags 0, a PendingIntent that already exists for the same id and intent is reused.
		PendingIntent open = PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class), 0);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.info).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setOngoing(true).setContentIntent(open).build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private void cancelNotification(int id)
	{
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	// minimal mode: the notification stays until the box is unchecked
	private void setMinimalNotification(boolean visible)
	{
		minimalNotification = visible;
		if (visible)
			showNotification(MINIMAL_NOTIFICATION, "Tap to open the recording settings");
		else
			cancelNotification(MINIMAL_NOTIFICATION);
	}

	private WindowManager.LayoutParams overlayParams(int width, int height, int gravity)
	{
		// TYPE_SYSTEM_ALERT draws above other apps. FLAG_NOT_FOCUSABLE lets key input go to the
		// window underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		return params;
	}

	// A capture has begun: the app's screens close, so that none is recorded, and the options
	// take effect.
	private void captureBegun()
	{
		// This is set first so that updateStopButton below sees the capture running.
		capturing = true;
		// A local broadcast, so only receivers in this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dralatro.screencastpro.activities.close"));
		if (notificationEnabled)
			showNotification(RECORDING_NOTIFICATION, "Recording the screen");
		// captureEnded sets show_touches back to 0 under the same option.
		if (showTouches)
			Settings.System.putInt(getContentResolver(), "show_touches", 1);
		if (frontCamera)
			showCamera();
		updateStopButton();
	}

	private void captureEnded()
	{
		// Several paths end a capture: Stop, the projection's onStop, a failed start and ffmpeg
		// exiting. A repeat call returns here, so nothing is torn down twice.
		if (!capturing)
			return;
		capturing = false;
		cancelNotification(RECORDING_NOTIFICATION);
		if (showTouches)
			Settings.System.putInt(getContentResolver(), "show_touches", 0);
		hideCamera();
		updateStopButton();
	}

	// the front camera's preview in a corner of the screen
	private void showCamera()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		try
		{
			// The loop stops at the first front camera that opens. Camera.open throws when the
			// camera is busy, and the catch below only logs it.
			for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++)
			{
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					camera = Camera.open(i);
			}
		}
		catch (Exception e)
		{
			log("Front camera failed: " + e);
		}
		if (camera == null)
		{
			log("No front camera: no camera overlay");
			return;
		}

		SurfaceView preview = new SurfaceView(this);
		// The preview starts only once the surface exists, because setPreviewDisplay needs a
		// created holder.
		preview.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			public void surfaceCreated(SurfaceHolder holder)
			{
				try
				{
					camera.setPreviewDisplay(holder);
					camera.startPreview();
				}
				catch (Exception e)
				{
					log("Camera preview failed: " + e);
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
			}

			public void surfaceDestroyed(SurfaceHolder holder)
			{
			}
		});
		cameraOverlay = preview;
		// The size comes from setCameraSize. At the defaults of 0 the overlay is zero pixels.
		windowManager().addView(preview, overlayParams(cameraWidth, cameraHeight, Gravity.TOP | Gravity.RIGHT));
	}

	private void hideCamera()
	{
		// Each part is null-checked on its own, so calling this with no overlay or no camera does
		// nothing for that part.
		if (cameraOverlay != null)
		{
			windowManager().removeView(cameraOverlay);
			cameraOverlay = null;
		}
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// The floating Stop button shows while a capture runs and no screen of the app is showing.
	private void updateStopButton()
	{
		// The button shows only while capturing and the app's screens are paused. The null checks
		// keep at most one button on screen.
		if (capturing && floatingButton && stopButton == null)
		{
			Button button = new Button(this);
			button.setText(R.string.stopRecordText);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The button ends the recording path that onBind chose for this API level.
					if (Build.VERSION.SDK_INT >= 21)
						endProjectionRecording();
					else
						endRootRecording();
				}
			});
			stopButton = button;
			windowManager().addView(button, overlayParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		}
		else if (!(capturing && floatingButton) && stopButton != null)
		{
			windowManager().removeView(stopButton);
			stopButton = null;
		}
	}

	// ************************************ API 21 and later ************************************

	private void beginProjectionRecording()
	{
		try
		{
			MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// If the consent in RecordingSettings is missing, the projection can come back null.
			// The call on the next line then throws into the catch, which tears everything down.
			projection = manager.getMediaProjection(RecordingSettings.resultCode, RecordingSettings.resultData);
			projection.registerCallback(projectionCallback, handler);

			DisplayMetrics metrics = new DisplayMetrics();
			// getRealMetrics includes the system bars, so the video covers the whole physical
			// screen.
			windowManager().getDefaultDisplay().getRealMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			// the size rule of MainActivity.startRecording
			if (sizeIndex == 0)
			{
				width = width / 2;
				height = height / 2;
			}
			else if (sizeIndex == 1)
			{
				// The math is done in float before truncating, so a 1080 x 1920 screen gives 720 x
				// 1280.
				width = (int) ((float) width / 3 * 2);
				height = (int) ((float) height / 3 * 2);
			}

			String path = newRecordingPath();
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs its sources before the output format, and the size, encoders and
			// rates after it. The two audio blocks split for that reason.
			if (audioEnabled)
			{
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.setVideoSize(width, height);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// parseInt throws on an empty or non-numeric setting, which ends the attempt through
			// the catch.
			mediaRecorder.setVideoEncodingBitRate(Integer.parseInt(videoBitrate));
			mediaRecorder.setVideoFrameRate(Integer.parseInt(frameRate));
			if (audioEnabled)
			{
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mediaRecorder.setAudioSamplingRate(Integer.parseInt(samplingRate));
				mediaRecorder.setAudioChannels(channels);
				mediaRecorder.setAudioEncodingBitRate(Integer.parseInt(soundBitrate));
			}
			mediaRecorder.prepare();

			// getSurface works only after prepare, so the display is created between prepare and
			// start.
			virtualDisplay = projection.createVirtualDisplay("ScreenCast", width, height, metrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
			mediaRecorder.start();
			log("Recording " + path);
			captureBegun();
		}
		catch (Exception e)
		{
			log("Recording failed: " + e);
			// This releases whatever was made before the failure. It also clears recording, so
			// isRecording reports that no recording runs.
			endProjectionRecording();
		}
	}

	private void endProjectionRecording()
	{
		// Removes a start still waiting out its delay, so Stop during the delay cancels the
		// recording.
		handler.removeCallbacks(beginProjectionRunnable);
		recording = false;
		// The options' effects are undone first, before the recorder is stopped.
		captureEnded();

		if (mediaRecorder != null)
		{
			try
			{
				// stop throws when no data was written, for example when stopping right after
				// start. release still runs after the catch.
				mediaRecorder.stop();
			}
			catch (Exception e)
			{
				log("Stop failed: " + e);
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (virtualDisplay != null)
		{
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (projection != null)
		{
			// projection is cleared and the callback unregistered before stop, so the stop cannot
			// run this method again through onStop.
			MediaProjection ended = projection;
			projection = null;
			ended.unregisterCallback(projectionCallback);
			ended.stop();
		}
	}

	private final RecorderService.Stub projectionBinder = new RecorderService.Stub()
	{
		// recording turns true at startRecording, so this reports true during the delay, before
		// capturing does.
		public boolean isRecording()
		{
			return recording;
		}

		// true when a screen of the app pauses, false when it resumes
		public void setFloatingButton(boolean show)
		{
			// The button is added or removed at once if a capture runs.
			floatingButton = show;
			updateStopButton();
		}

		// the minimal mode notification is showing
		public boolean isNotificationVisible()
		{
			return minimalNotification;
		}

		public void setNotificationVisible(boolean visible)
		{
			setMinimalNotification(visible);
		}

		// the video bitrate item
		public void setVideoBitrate(String bitrate)
		{
			videoBitrate = bitrate;
		}

		// the sampling rate item
		public void setSamplingRate(String rate)
		{
			samplingRate = rate;
		}

		// channels, 1 or 2
		public void setChannels(int count)
		{
			channels = count;
		}

		// the sound bitrate item
		public void setSoundBitrate(String bitrate)
		{
			soundBitrate = bitrate;
		}

		// the frame rate item
		public void setFrameRate(String rate)
		{
			frameRate = rate;
		}

		// the position in string_delay
		public void setDelayIndex(int position)
		{
			delayIndex = position;
		}

		// the position in size_array
		public void setSizeIndex(int position)
		{
			sizeIndex = position;
		}

		public void setAudioEnabled(boolean enabled)
		{
			audioEnabled = enabled;
		}

		// notification while recording
		public void setRecordingNotification(boolean enabled)
		{
			notificationEnabled = enabled;
		}

		public void setShowTouches(boolean show)
		{
			showTouches = show;
		}

		// front camera overlay
		public void setCameraEnabled(boolean enabled)
		{
			frontCamera = enabled;
		}

		// front camera overlay size
		public void setCameraSize(int width, int height)
		{
			cameraWidth = width;
			cameraHeight = height;
		}

		// begins a recording after the delay
		public void startRecording()
		{
			// Set at once, before the delayed start, so stopRecording during the delay returns
			// true and cancels it.
			recording = true;
			handler.postDelayed(beginProjectionRunnable, delayMs());
		}

		// ends the recording
		public boolean stopRecording()
		{
			// Read before ending, because endProjectionRecording clears it.
			boolean wasRecording = recording;
			endProjectionRecording();
			return wasRecording;
		}

		// the recorder's log
		public String getLog()
		{
			return log.toString();
		}
	};

	// ************************************** below API 21 **************************************

	private boolean rootRecording()
	{
		// Running means started and not yet exited. exitValue throws IllegalThreadStateException
		// until the process ends.
		if (process == null)
		{
			return false;
		}
		try
		{
			process.exitValue();
			return false;
		}
		catch (IllegalThreadStateException e)
		{
			return true;
		}
	}

	private void beginRootRecording()
	{
		// The options arrive ready-made, such as "-r 30", so an empty option adds only spaces. The
		// ffmpeg binary is the one in the app's files directory.
		String command = getFileStreamPath("ffmpeg").getPath() + " -f fbdev " + frameRate + " -i /dev/graphics/fb0";
		if (audioEnabled)
		{
			command += " -f alsa -ar " + samplingRate + " -ac " + channels + " -i default -ab " + soundBitrate;
		}
		command += " " + videoBitrate + " " + sizeOption + " -y " + newRecordingPath();
		log(command);

		try
		{
			// The whole command is passed to su -c as one string, which the shell splits into
			// arguments.
			final Process started = Runtime.getRuntime().exec(new String[] { "su", "-c", command });
			process = started;
			// captureBegun runs as soon as su starts, before ffmpeg has opened anything. A failure
			// after that shows up only as the process ending.
			captureBegun();

			new Thread()
			{
				public void run()
				{
					try
					{
						// ffmpeg writes its messages to stderr. readLine returns null once the
						// stream closes, which happens when the process exits.
						BufferedReader reader = new BufferedReader(new InputStreamReader(started.getErrorStream()));
						String line;
						while ((line = reader.readLine()) != null)
						{
							log(line);
						}
					}
					catch (Exception e)
					{
						log("ffmpeg: " + e);
					}
					// ffmpeg has ended
					handler.post(new Runnable()
					{
						public void run()
						{
							// Posted, because captureEnded removes overlay windows and must run on
							// the main thread, not this reader thread.
							captureEnded();
						}
					});
				}
			}.start();
		}
		catch (Exception e)
		{
			log("Recording failed: " + e);
		}
	}

	private void endRootRecording()
	{
		// Cancels a start still in its delay. When nothing is running, the method ends here.
		handler.removeCallbacks(beginRootRunnable);

		if (rootRecording())
		{
			try
			{
				// ffmpeg ends on q and closes the file
				OutputStream input = process.getOutputStream();
				// If writing fails, destroy kills the process instead. The reader thread still
				// sees the stream close and posts captureEnded.
				input.write('q');
				input.close();
			}
			catch (Exception e)
			{
				process.destroy();
			}
		}
	}

	private final IServiceRecorder.Stub legacyBinder = new IServiceRecorder.Stub()
	{
		public boolean isRecording()
		{
			return rootRecording();
		}

		// true when a screen of the app pauses, false when it resumes
		public void setFloatingButton(boolean show)
		{
			floatingButton = show;
			updateStopButton();
		}

		// the minimal mode notification is showing
		public boolean isNotificationVisible()
		{
			return minimalNotification;
		}

		public void setNotificationVisible(boolean visible)
		{
			setMinimalNotification(visible);
		}

		// "-b <bitrate>"
		public void setVideoBitrate(String option)
		{
			videoBitrate = option;
		}

		// the sampling rate item
		public void setSamplingRate(String rate)
		{
			samplingRate = rate;
		}

		// channels, 1 or 2
		public void setChannels(int count)
		{
			channels = count;
		}

		// the sound bitrate item
		public void setSoundBitrate(String bitrate)
		{
			soundBitrate = bitrate;
		}

		// "-s WxH" or ""
		public void setSizeOption(String option)
		{
			sizeOption = option;
		}

		// "-r <fps>"
		public void setFrameRate(String option)
		{
			frameRate = option;
		}

		// the position in string_delay
		public void setDelayIndex(int position)
		{
			delayIndex = position;
		}

		public void setAudioEnabled(boolean enabled)
		{
			audioEnabled = enabled;
		}

		// notification while recording
		public void setRecordingNotification(boolean enabled)
		{
			notificationEnabled = enabled;
		}

		public void setShowTouches(boolean show)
		{
			showTouches = show;
		}

		public void setCameraEnabled(boolean enabled)
		{
			frontCamera = enabled;
		}

		public void setCameraSize(int width, int height)
		{
			cameraWidth = width;
			cameraHeight = height;
		}

		// ends the recording
		public boolean stopRecording()
		{
			// Read before ending, because the answer is whether ffmpeg was running when Stop was
			// pressed.
			boolean wasRecording = rootRecording();
			endRootRecording();
			return wasRecording;
		}

		// begins a recording after the delay
		public void startRecording()
		{
			// This path keeps no flag of its own, so isRecording stays false through the delay
			// until ffmpeg is started.
			handler.postDelayed(beginRootRunnable, delayMs());
		}

		// the recorder's log
		public String getLog()
		{
			return log.toString();
		}
	};
}
