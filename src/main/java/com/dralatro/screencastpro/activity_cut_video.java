/*
 * Lets the user pick a start and end point in a video file passed in by intent extras, preview
 * that range, and cut it into a new .mp4 with videoTrimmer on a worker thread. The range is held
 * twice: in seconds (startSec/endSec) and in milliseconds (startMs/endMs). The range seek bar
 * listener, the plus/minus buttons and setPosElement keep the two in step. The seek bar is built
 * only after the VideoView is prepared and the duration is known. During a cut, progressHandler
 * polls videoTrimmer's static fields once a second until it sees the finished flag, then registers
 * the output with MediaStore. While the activity is in front it keeps the recorder service's
 * floating button hidden, and on API 21+ it downloads and unpacks an ffmpeg binary once, recording
 * that in default preferences.
 */
package com.dralatro.screencastpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class activity_cut_video extends Activity
{
	/**
	 * Stays null unless a non-empty FILE extra was supplied; clickCut, setPosElement and play
	 * return early while it is null.
	 */
	private Uri videoUri;
	private TextView currentPosView;
	private TextView startPosView;
	private TextView endPosView;
	private ImageButton plusButton;
	private ImageButton minusButton;
	/**
	 * Both come from intent extras: the output file takes filePath's base name and is placed in
	 * directory.
	 */
	String filePath;
	String directory;
	videoTrimmer trimmer;
	String outputPath;
	/**
	 * Static and shared by the module download dialog and the cut dialog, so whichever was created
	 * last is the one the handler and the download task update.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Hours, minutes and seconds split from endSec and startSec by updateEndComponents and
	 * updateStartComponents.
	 */
	private int endSeconds;
	private int endMinutes;
	private int endHours;
	private int startSeconds;
	private int startMinutes;
	private int startHours;
	
	Handler progressHandler;
	
	private Activity activity;
	LinearLayout rangeContainer;
	RangeSeekBar<Double> rangeSeekBar;
	RelativeLayout plusMinusLayout;
	ImageButton playButton;
	
	/**
	 * All three post to the main thread: pauseRunnable, stopAtEndRunnable and updateTimeRunnable
	 * each get their own handler.
	 */
	Handler mainHandler = new Handler();
	Handler endHandler = new Handler();
	Handler positionHandler = new Handler();
	private boolean ready = false;

	int trimLength = 0;
	/**
	 * When true, play resumes from the current position instead of seeking back to startMs.
	 */
	private boolean paused = false;
	boolean seeking = false;
	
	/**
	 * clickCut always resets this to false; addToMediaStore reads it to decide whether the new
	 * entry becomes the default ringtone.
	 */
	boolean setAsRingtone = false;
	boolean cutting = false;

	/**
	 * Mirrors the "LollipopExe" preference; while false on API 21+, onCreate starts the module
	 * download.
	 */
	boolean lollipopInstalled = false;
	private int procValue = 0;

	private SharedPreferences prefs;
	private SharedPreferences defaultPrefs;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Only one of these two is ever assigned, chosen by whether SDK_INT is below 21; the other
	 * stays null.
	 */
	private IServiceRecorder legacyService = null;
	private RecorderService service = null;
	
    private ServiceConnection serviceConnection = new ServiceConnection()
     {
    	 // Stores the interface matching the API level, then hides the floating button because
    	 // this screen is in front; any failure of that remote call is swallowed.
    	 public void onServiceConnected(ComponentName className, IBinder binder)
    	 {
       	  if (Build.VERSION.SDK_INT < 21)
       	  {
       		  legacyService = IServiceRecorder.Stub.asInterface(binder);
       	  }
       	  else
       	  {
       		  service = RecorderService.Stub.asInterface(binder);	
       	  }

       	  Log.v("ServiceConnection", "StopRecorder - On Service connected !!");
       	  
       	  try
       	  {
	       		 if(Build.VERSION.SDK_INT < 21)
	       		 {
	        		  legacyService.setFloatingButton(false);
	       		 }
	        	 else
	        	 {
	        		 service.setFloatingButton(false);
	        	 }
       	  } catch (Exception e) {}
     	}
    	 
    	public void onServiceDisconnected(ComponentName className)
    	{
    		if(Build.VERSION.SDK_INT < 21)
    		{
    			legacyService = null;
    		}
    		else
    		{
    			service = null;
    		}
    	}
     };
    
     private ServiceBinder.ServiceBinding serviceBinding;
    
     // **************************************************** LIFE CYCLE *****************************************************
     
     @Override
     protected void onStart() 
     {
    	 super.onStart();
    	 // A null binding ends the activity at once.
    	 serviceBinding = ServiceBinder.bindToService(this, serviceConnection);

    	 if (serviceBinding == null)
    	 {
    		 finish(); 
    	 }
     }
     
     @Override
     protected void onStop()
     {
     	 // The references are cleared after unbinding so that onResume and onPause find null and
     	 // skip their remote calls.
     	 ServiceBinder.unbindFromService(serviceBinding);
    	 
     	 if(Build.VERSION.SDK_INT < 21)
     	 {
     		 legacyService = null;
     	 }
     	 else
     	 {
     		 service = null;
     	 }
     	 
    	 super.onStop();
     } 
    
     @Override
     protected void onResume()
     {
     	super.onResume();

     	// If the connection has not arrived yet, the references are still null and
     	// onServiceConnected does the hiding instead.
     	try
     	{
	     	if(Build.VERSION.SDK_INT < 21)
	     	{
	     		if(legacyService != null)
	     		{
	     			legacyService.setFloatingButton(false);
	     		}
	     	}
	     	else
	     	{
	     		if(service != null)
	     		{
	     			service.setFloatingButton(false);
	     		}
	     	}
     	} catch (Exception e) { e.printStackTrace(); }
     }  
     
     public void onPause()
     {
     	super.onPause();
     	// Shows the floating button again while another screen is in front; onResume hides it when
     	// the user returns.
     	try
     	{
        	if(Build.VERSION.SDK_INT < 21)
        	{
        		if(legacyService != null)
        		{
        			legacyService.setFloatingButton(true);
        		}
        	}
        	else
        	{
        		if(service != null)
        		{
        			service.setFloatingButton(true);
        		}
        	}
     	} catch (Exception e) { e.printStackTrace(); }
     }   

     @Override
     protected void onCreate(Bundle savedInstanceState) 
     {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.cut_video_layout);               
         
         localBroadcastManager = LocalBroadcastManager.getInstance(this);
         IntentFilter filter;
         
         // Registered here and unregistered in onDestroy; any local broadcast with this action
         // closes the screen.
         filter = new IntentFilter();
         filter.addAction("com.dralatro.screencastpro.activities.close");
         localBroadcastManager.registerReceiver(closeReceiver, filter);
         
         Intent i = getIntent();
		 filePath = i.getStringExtra("FILE");
		 directory = i.getStringExtra("DIRECTORY");
		 
		 activity = this;
		 trimmer = new videoTrimmer();
		 
		videoView = (VideoView)findViewById(R.id.surface_view); 		 
		currentPosView = (TextView)findViewById(R.id.currentPos);
		startPosView = (TextView)findViewById(R.id.startPos);
		endPosView = (TextView)findViewById(R.id.endPos);
		
		// Drives the cut progress dialog by polling: each message either reports completion or
		// updates the dialog and schedules the next check one second later. The loop ends only
		// when videoTrimmer.finished turns true.
		progressHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				if(videoTrimmer.finished)
				{
					// The static flag is reset first so that the next cut starts polling from a
					// clean state.
					videoTrimmer.finished = false;
					progressDialog.setMessage(getString(R.string.finished));
					progressDialog.dismiss();
					setProgressBarIndeterminateVisibility(false);

					// On success the screen closes after registering the output; on error it stays
					// open so the user can try again.
					if(!videoTrimmer.hasError)
					{
			    		addToMediaStore(outputPath);
						
						Toast.makeText(activity_cut_video.this, "Success\n" + outputPath, Toast.LENGTH_LONG).show();    
						finish();
					}
					else
					{
						Toast.makeText(activity_cut_video.this, "An error occurred during the cut process... sorry :-(", Toast.LENGTH_LONG).show();	
					}
				}
				else
				{
					progressDialog.setMessage(outputPath + "\nDone: " + videoTrimmer.doneText);
					
					// Percentage of whole seconds processed, e.g. processedCount 15 of trimLength
					// 60 gives 100 * 0.25 = 25.
					int progress = (int)(100.0f * ((float)videoTrimmer.processedCount / (float)trimLength));
					progressDialog.setProgress(progress);
					progressHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		};

		plusMinusLayout = (RelativeLayout)findViewById(R.id.layoutPlusMoins);
		
        plusButton = (ImageButton)findViewById(R.id.btnPlus);
        plusButton.setOnClickListener(plusClickListener);

        minusButton = (ImageButton)findViewById(R.id.btnMoins);
        minusButton.setOnClickListener(minusClickListener);	
        
        playButton = (ImageButton)findViewById(R.id.play);
 
		// Hidden until the prepared listener has built the seek bar.
		plusMinusLayout.setVisibility(View.GONE);
				         
         prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         
         lollipopInstalled = defaultPrefs.getBoolean("LollipopExe", false);
     
        // An endSec of 0 tells the prepared listener to use the full video length as the end
        // point.
        endSec = 0.0;
        startSec = 0.0;
     	durationMs = 0L;
     	startMs = 0.0;
     	endMs = 0.0;
     	endSec = 0.0;
		 startSec = 0.0;
		 
		 currentPosView.setText("00:00:00:000");
		 
        minutes = 0;
        seconds = 0;
     	durationSeconds = 0;     	
     	durationMillis = 0;
     	previousStartMs = 0.0;
     	previousEndMs = 0.0;
     	
     	endHours = 0;
     	endMinutes = 0;
     	endSeconds = 0;
		
		// load the video file
		 if(filePath != null && !filePath.equals(""))
		 {
		 videoUri = Uri.fromFile(new File(filePath));
		 
	     rangeContainer = (LinearLayout)findViewById(R.id.layoutSeekBar);
	     rangeContainer.removeAllViews();
	     // Setting this to null makes the prepared listener build a fresh seek bar.
	     rangeSeekBar = null;
	     
	     currentPosView.setText("00:00:00:000");
        
         try
         {
	         videoView.setVideoURI(videoUri);

	         // no media controller
	         videoView.setMediaController(null);
	         videoView.requestFocus();
	         
	         // Returning true marks the error as handled, so VideoView does not show its own error
	         // message on top of the toast.
	         videoView.setOnErrorListener((mediaPlayer, what, extra) ->
	         {
        		 Toast.makeText(activity_cut_video.this, "Error: This video can't be played!", Toast.LENGTH_LONG).show();
        		 return true;
	         });

	         videoView.setOnPreparedListener(mediaPlayer ->
	         {
     			// Splits the duration; e.g. 3725480 ms gives durationMillis 480, durationSeconds
     			// 3725, seconds 5, minutes 62 % 60 = 2 and hours 1.
     			durationMs = videoView.getDuration();
	        	 
     	        int duration = (int) durationMs;

     	        durationMillis = duration % 1000;
     	        durationSeconds = duration / 1000;
     	        seconds = durationSeconds % 60;

     	        minutes = durationSeconds / 60;
     	        minutes  = minutes % 60;
     	        
     	        hours = durationSeconds / 60 / 60;
     	        
     	        // Builds the upper bound in seconds with millisecond precision: 3725 and 480
     	        // become "3725.480", i.e. 3725.48.
     	        Double rangeEnd = new Double(String.valueOf(durationSeconds) + "." + String.format(Locale.US, "%03d", durationMillis));
     	        
     			startMs = Math.floor(startSec * 1000);
     			previousStartMs = startSec;
     			 
     			// Keeps an end point that was already chosen; only an unset end falls back to the
     			// full length.
     			if(endSec <= 0)
     				endSec = rangeEnd;
     			previousEndMs = endSec;
     			endMs = Math.floor(endSec * 1000);
     			
     			// updates time and position
     			updateStartText();
    			updateEndText();
     			
    			videoView.seekTo(startMs.intValue());
				seeking = false;
							
	        	// The prepared callback can fire again, for example after playback is restarted,
	        	// so the seek bar is created only the first time.
	        	if (rangeSeekBar == null)
				{
			        rangeSeekBar = new RangeSeekBar<Double>(0d, rangeEnd, this);
				
					int rangeId = IdGenerator.getInstance().nextId();
					rangeSeekBar.setId(rangeId);
					
					rangeSeekBar.setSelectedMinValue(startSec);
					rangeSeekBar.setSelectedMaxValue(endSec);

					// The listener always receives both values. Only the thumb whose millisecond
					// value differs from its previous value is seeked to, with start checked
					// first. Dragging the end thumb from 20.0 to 25.5 leaves startMs unchanged and
					// seeks to 25500.
					rangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener()
					{
						@Override
						public void onRangeChanged(Object minValue, Object maxValue)
						{
							try
							{
								Double min = (Double)minValue;
								Double max = (Double)maxValue;

								startMs = min;
								endMs = max;

								endSec = max;
			        		 	startSec = min;

								startMs = Math.floor(min * 1000);
								endMs = Math.floor(max * 1000);

								if(startMs.compareTo(previousStartMs) != 0)
								{							
									videoView.seekTo(startMs.intValue());
									
									previousStartMs = startMs;
									updateStartText();
								}
								else if(endMs.compareTo(previousEndMs) != 0)
								{							
									videoView.seekTo(endMs.intValue());
									
									previousEndMs = endMs;
									updateEndText();
								}

								updateStartComponents();
								updateEndComponents();
								
								// A seek may start showing frames, so the icon is reset to play
								// and the player is paused 300 ms later.
								playButton.setImageResource(R.drawable.play);
								
								mainHandler.postDelayed(pauseRunnable, 300);
								
								Log.i("MainSeekBar", "User selected new range values: MIN=" + min + ", MAX=" + max);
							}
							catch(Exception e) { e.printStackTrace(); }							
						}
					});

					rangeContainer.addView(rangeSeekBar);
					plusMinusLayout.setVisibility(View.VISIBLE);
				}
         	});      

         }
         catch(Exception e)
         {
        	 e.printStackTrace();
         }
		 }

         // download the ffmpeg module for Lollipop
 		 if(Build.VERSION.SDK_INT >= 21 && !lollipopInstalled)
 		 {
 			// Shared cancel flag: it is cleared before the download, set by the dialog's cancel
 			// button or cancel event, and checked by the task after each chunk.
 			utils.cancelled = false;
 		
 			progressDialog = new ProgressDialog(this);
	       	progressDialog.setMessage("Downloading module for Lollipop.\n\nPlease wait until finished...");
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					utils.cancelled = true;
				}
			});
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{					
				@Override 
				public void onCancel(DialogInterface dialog) 
				{
					utils.cancelled = true;
				}
			});

			progressDialog.show();
								
			DownloadFfmpegTask t = new DownloadFfmpegTask(); 
			// Stage 3 makes the task also store the "LollipopExe" flag once extraction succeeds.
			t.stage = 3;
  		
			t.execute("https://downloads.example/ffmpegdroid/lollipop/ffmpeg.zip");
 		}
     }  
     
     @Override
    protected void onDestroy() 
     {
     	super.onDestroy();
    	 
    	 localBroadcastManager.unregisterReceiver(closeReceiver);
     }
     
    BroadcastReceiver closeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{ 
			if(intent.getAction().equals("com.dralatro.screencastpro.activities.close"))
			{
				finish();
			}
		}
	};  
     
     // *************************************** UI ****************************************
    
    public void clickCancel(View view)
    {
		try 
		{
	    	 if(videoView != null && videoView.isPlaying())
	    	 {
	    		videoView.stopPlayback();
	    	 }
		} 
		catch (Exception e) {}    	
    		
    	finish();
    }

    public void clickCut(View view)
    {
		try 
		{
	    	 if(videoView != null && videoView.isPlaying())
	    	 {
	    		videoView.stopPlayback();
	    	 }
		} 
		catch (Exception e) {}    	
    	
    	if(videoUri == null)
    		return;
    	
    	if(videoView.isPlaying())
    		videoView.stopPlayback();
 
		setAsRingtone = false;		
    	cutting = true;
    	
    	// The first call builds the dialog through onCreateDialog, so progressDialog is set before
    	// the next line; later calls reuse the managed dialog.
    	showDialog(4);
    	
		progressDialog.setProgress(0);
		// Polling starts before the worker thread so the dialog updates from the first second.
		progressHandler.sendEmptyMessage(0);

		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					String outName = new File(filePath).getName();
					
					// Only whole seconds are cut: startSec 12.7 and endSec 45.9 give start 12 and
					// trimLength 33.
					int startSec1 = startSec.intValue();
					int endSec1 = endSec.intValue();

					trimLength = endSec1 - startSec1;
					
					// Takes the name before the last dot, e.g. "clip.mp4" becomes "clip"; the new
					// name and extension are left to utils.buildOutputPath.
					int index = outName.lastIndexOf(".");
					String fileName = outName.substring(0, index);
						
					outputPath = utils.buildOutputPath(directory, fileName, ".mp4");
						
					trimmer.cut(
							startSec1, 
							trimLength, 
							filePath,
							outputPath);
				}
				catch(Exception e) { e.printStackTrace(); videoTrimmer.hasError = true; videoTrimmer.finished = true; }
			}	
		};
	
		t.start();

    }
    
    public void setPosElement(View view)
    {
    	// check if video is loaded
    	if(videoUri == null)
    		return;

        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibratorService.vibrate(40);

        // Only acts during playback, because the current playback position becomes the new
        // boundary.
        if(videoView.isPlaying())
        {
        	int pos = videoView.getCurrentPosition();

	    	// check if endThumb (end position) is selected. 
	    	// if it is, we set END position
        	if (RangeSeekBar.endThumbSelected)
	    	{
	    		// Integer division runs before the cast, so the value is truncated to whole
	    		// seconds: position 12345 ms gives 12.0 and endMs 12000.
	    		endSec = (double)(pos / 1000);
	    		updateEndComponents();
	    		rangeSeekBar.setSelectedMaxValue(endSec);
				updateEndText();
				
				endMs = endSec * 1000;
				previousEndMs = endMs;
				
				videoView.seekTo(endMs.intValue());
	    	}
	            // if otherwise, we set START position,
	    	else
	    	{
	    		startSec = (double)(pos / 1000);
    			updateStartComponents();
	    		rangeSeekBar.setSelectedMinValue(startSec);
				updateStartText();
				
				startMs = startSec * 1000;
				previousStartMs = startMs;
   	    	}

        	updateStartComponents();
	    	updateEndComponents();
        }
    }
           
    public void play(View view)
    {      
    	if(videoUri == null)
    		return;
    	
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibratorService.vibrate(40);
        
    	// check if video is already started
        boolean isPlaying = videoView.isPlaying();

        // Starting playback also starts both polling loops; each one stops rescheduling itself
        // when its condition ends, so every play posts them again.
        if(!isPlaying)
        {
        	// if not and video is not paused, we seek to start position
        	if(!paused)
        		videoView.seekTo(startMs.intValue());
    		paused = false;
            
        	// start playback
        	videoView.start();
   
        	// start timer to check when we reach the end
        	endHandler.postDelayed(stopAtEndRunnable, 100);
        	
        	// start timer to update position
        	positionHandler.postDelayed(updateTimeRunnable, 100);

        	// change play button to pause button
            playButton.setImageResource(R.drawable.pause);
        }
        else
        {
        	// pause playback
        	videoView.pause();

        	// set flag to true
        	paused = true;

        	// change pause button to play button
            playButton.setImageResource(R.drawable.play);
        }
   }
      
    /**
     * Only acts while playing. It pauses, rewinds to the start point and sets paused, so the next
     * play continues from startMs without another seek.
     */
    public void stopVideo(View view)
    {
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibratorService.vibrate(40);
        
    	// just check if it's playing
    	if(videoView.isPlaying())
    	{
    		currentPosView.setText("00:00:00:000");
    		videoView.pause();

         	// set flag to true
         	paused = true;
    		
    		videoView.seekTo(startMs.intValue());
            playButton.setImageResource(R.drawable.play);
    	}
    }

    /**
     * The start and end fields are in seconds (Sec) or milliseconds (Ms). The range listener
     * compares the previous values with new milliseconds to tell which thumb moved. The duration
     * fields are filled when the video is prepared.
     */
    Double startMs;
    Double endMs;
    Double previousStartMs;
    Double previousEndMs;
    Double endSec;
    Double startSec;
    long durationMs;
    int durationMillis;
    int durationSeconds;
    int seconds;
    int minutes;
    int hours;

    /**
     * Posted 300 ms after a range change so the seek has time to take effect before playback is
     * halted.
     */
    final Runnable pauseRunnable = new Runnable()
	{
    	@Override
    	public void run()
    	{
    		try
    		{
        		videoView.pause();
    		}
    		catch(Exception e) { e.printStackTrace(); }
    	}    		
	};

    /**
     * Refreshes the position label every 100 ms and stops rescheduling once playback is no longer
     * running.
     */
    final Runnable updateTimeRunnable = new Runnable()
   	{
    	@Override
    	public void run()
    	{
    		try
    		{
            	if(videoView.isPlaying())
            	{
                   	int pos = videoView.getCurrentPosition();
                	currentPosView.setText(utils.formatTime(pos));
                    
                	positionHandler.postDelayed(updateTimeRunnable, 100);
            	}
    		}
    		catch(Exception e) { e.printStackTrace(); }
    	}    		
   	};
    
    /**
     * Checks every 10 ms whether playback has reached endMs, pausing there so preview never plays
     * past the selected end point.
     */
    final Runnable stopAtEndRunnable = new Runnable()
    {
    	@Override
    	public void run()
    	{
    		try
    		{
   	         	// just check if it has played to the end point
	         	int pos = videoView.getCurrentPosition();

	         	if (pos >= endMs.intValue())
	         	{
	         		// then, pause playback
	         		videoView.pause();
	         	
	         		playButton.setImageResource(R.drawable.play);
	         	}
	         	else
	         	{
	         		// if not, we will check again in 10ms
	         		endHandler.postDelayed(stopAtEndRunnable, 10);
	         	}
    		}
    		catch(Exception e) { e.printStackTrace(); }
    	}
    };    
      
    /**
     * Moves the selected boundary one whole second later. The end may reach durationSeconds but
     * not go past it. The start must stay at least one second below the end: with start 9 and end
     * 10 the test 10 < 10 fails and nothing moves.
     */
    private View.OnClickListener plusClickListener = new View.OnClickListener()
    {
        @Override 
        public void onClick(View v) 
        {
            Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibratorService.vibrate(40);

        	if (RangeSeekBar.endThumbSelected)
	    	{
        		int endSec1 = endSec.intValue();
        		
	    		if(endSec1 + 1 <= durationSeconds)
	    		{
	    			endSec1++;
	    			endSec = (double)endSec1;

		    		updateEndComponents();
	    			rangeSeekBar.setSelectedMaxValue(endSec);
					updateEndText();
					
					endMs = endSec * 1000;
					previousEndMs = endMs;
				
					videoView.seekTo(endMs.intValue());
	    		}
	    	}
	        else
	    	{
	    		int endSec1 = endSec.intValue();
	    		int startSec1 = startSec.intValue();
	    		
	    		if(startSec1 + 1 < endSec1)
	    		{
	    			startSec1++;
	    			startSec = (double)startSec1;
	    			
	    			updateStartComponents();
	    			rangeSeekBar.setSelectedMinValue(startSec);
	    			updateStartText();
					
					startMs = startSec * 1000;
					previousStartMs = startMs;	
					
					videoView.seekTo(startMs.intValue());
	    		}
   	    	}         
        }
    };
    
/**
 * Moves the selected boundary one whole second earlier. The end must stay above the start: with
 * start 9 and end 10 the test 9 > 9 fails. The start stops at 0.
 */
private View.OnClickListener minusClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibratorService.vibrate(40);

        	if (RangeSeekBar.endThumbSelected)
	    	{
        		int endSec1 = endSec.intValue();
        		int startSec1 = startSec.intValue();
        		
	    		if(endSec1 - 1 > startSec1)
	    		{
	    			endSec1--;
 					endSec = (double)endSec1;

	    			updateEndComponents();
	    			rangeSeekBar.setSelectedMaxValue(endSec);
					updateEndText();
					
					endMs = endSec * 1000;
					previousEndMs = endMs;
				
					videoView.seekTo(endMs.intValue());
	    		}
	    	}
	        else
	    	{
        		int startSec1 = startSec.intValue();

        		if(startSec1 - 1 >= 0)
	    		{
        			startSec1--;
        			startSec = (double)startSec1;

	    			updateStartComponents();
	    			rangeSeekBar.setSelectedMinValue(startSec);
					updateStartText();
					
					startMs = startSec * 1000;
					previousStartMs = startMs;
					
					videoView.seekTo(startMs.intValue());
	    		}
   	    	}            
        }
    };

    /**
     * Formats whole seconds as HH:MM:SS; e.g. 3725 gives 1, 2 and 5, printed as "01:02:05".
     * Milliseconds are dropped, and hours above 99 print with more digits.
     */
    final void updateStartText()
    {
    	int hoursF = startSec.intValue() / 3600;
		int minutesF = (startSec.intValue() % 3600) / 60;
		int secondsF = (startSec.intValue() % 3600) % 60;
		
		String hF = String.valueOf(hoursF);
		String mF = String.valueOf(minutesF);
		String sF = String.valueOf(secondsF);
		
		if(hF.length() == 1)
			hF = "0" + hF;
		
		if(mF.length() == 1)
			mF = "0" + mF;
		
		if(sF.length() == 1)
			sF = "0" + sF;
		
		startPosView.setText(hF + ":" + mF + ":" + sF);
    }
    
    /**
     * Same formatting as updateStartText, applied to endSec.
     */
    final void updateEndText()
    {
   	    int hoursF = endSec.intValue() / 3600;
		int minutesF = (endSec.intValue() % 3600) / 60;
		int secondsF = (endSec.intValue() % 3600) % 60;
		
		String hF = String.valueOf(hoursF);
		String mF = String.valueOf(minutesF);
		String sF = String.valueOf(secondsF);
		
		if(hF.length() == 1)
			hF = "0" + hF;
		
		if(mF.length() == 1)
			mF = "0" + mF;
		
		if(sF.length() == 1)
			sF = "0" + sF;
		
		endPosView.setText(hF + ":" + mF + ":" + sF);
    }
    
    /**
     * Same split as the text formatter, stored in fields instead of shown.
     */
    final void updateStartComponents()
    {
    	startHours = startSec.intValue() / 3600;
		startMinutes = (startSec.intValue() % 3600) / 60;
		startSeconds = (startSec.intValue() % 3600) % 60;
    }
    
    final void updateEndComponents()
    {
    	endHours = endSec.intValue() / 3600;
		endMinutes = (endSec.intValue() % 3600) / 60;
		endSeconds = (endSec.intValue() % 3600) % 60;
    }
    
     /**
      * Only id 4 is handled; any other id returns null. The cancel button only asks the trimmer to
      * stop, and progressHandler keeps polling until the trimmer reports finished.
      */
     @Override
     protected Dialog onCreateDialog(int id) 
     {
    	 Dialog dialog = null;
    	 
		switch (id)
		{
			case 4: // progress
			{
       		 progressDialog = new ProgressDialog(this);

       		 progressDialog.setIcon(R.drawable.cut48);
       		 progressDialog.setTitle(getString(R.string.cuttinTitle));
       		 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       		 progressDialog.setMessage("");
       		 progressDialog.setCancelable(false);
       		 progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
     			{
     				@Override
     				public void onClick(DialogInterface dialog, int which)
     				{
						trimmer.cancel();
     				}
     			});

       		 dialog = progressDialog;
			}
		}
		
		return dialog;
    }
     
     @Override
     public boolean onCreateOptionsMenu(Menu menu) 
     {
        return true;
    }

     
     VideoView videoView;
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
        return true;
     }
     
     /**
      * Returns 1 after inserting the file into the video MediaStore, or 0 for an empty file or any
      * exception. The MIME type comes from the extension, e.g. "clip.mp4" becomes "video/mp4". The
      * duration is stored as 0.
      */
     final int addToMediaStore(String path)
     {
    	 try
    	 {
	     	File file = new File(path);
	     	
	     	// only non-empty files are registered
	     	if (file.length() > 0)
	     	{
				ContentValues values = new ContentValues(6);
				values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
				values.put(MediaStore.Video.Media.TITLE, file.getName());
				values.put(MediaStore.Video.Media.DATA, path);
				values.put(MediaStore.Video.Media.SIZE, file.length());
						
				int start = path.lastIndexOf(".");
				
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + path.substring(start + 1, path.length()));
				values.put(MediaStore.Video.Media.DURATION, 0L);

				Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					
				// Uses the URI returned by the insert; setAsRingtone is always false after
				// clickCut, so this branch does not run after a cut.
				if (setAsRingtone)
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
	     	}
	     	else
	     	{
	     		return 0;
	     	}
    	 } catch (Exception e) { e.printStackTrace(); return 0; }
    	
    	 return 1;
     }

    /**
     * Unpacks the downloaded archive into the app's private "ffmpeg" file and marks it executable.
     * It returns false on an IOException, and then the archive is not deleted.
     */
    private boolean extractFfmpeg(String zippedFileName)
    {
		boolean extractok = true;

    	try
    	{
    		byte buffer[] = new byte[1024];
    		FileInputStream fis = new FileInputStream(zippedFileName);
    		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
    		ZipEntry ze;

    		while ((ze = zis.getNextEntry()) != null)
    		{
    			// Every entry is written to the same "ffmpeg" file, so with several entries the
    			// last one is what remains.
    			FileOutputStream fos = openFileOutput("ffmpeg", Context.MODE_WORLD_READABLE);
    			int count;
    			
    			// extract file in packets of 1024 bytes
    			while ((count = zis.read(buffer)) != -1)
    			{
    				fos.write(buffer, 0, count);
    			}

    			fos.close();
    			zis.closeEntry();
    			
    	    	File ffmpeg = getFileStreamPath("ffmpeg");
    		
    			// File.setExecutable exists from API 9; older systems use a chmod command instead.
    			if (Build.VERSION.SDK_INT >= 9)
    				ffmpeg.setExecutable(true);
    			else 
    				Runtime.getRuntime().exec("chmod 777 " + ffmpeg.getPath());
    		}

    		zis.close();

    		// the archive is no longer needed
    		new File(zippedFileName).delete();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		extractok = false;
    	}
    	
    	return extractok;
    }

    /**
     * Downloads the module archive into the cache directory and reports percent progress to the
     * shared dialog. It stops early if the cancel flag is set. A complete download is extracted
     * and recorded in preferences.
     */
    private final class DownloadFfmpegTask extends AsyncTask<String, Integer, String>
    {
        public int stage = 0;
        
        @Override
        protected String doInBackground(String... link) 
        {
            try
            {
	        	URL url = new URL(link[0]);
	            URLConnection conexion = url.openConnection();
	            conexion.connect();
	
	            // The reported size is the divisor for progress, e.g. 512000 of 1024000 bytes
	            // gives 50.
	            int lenghtOfFile = conexion.getContentLength();
	
	            InputStream input = new BufferedInputStream(url.openStream());
	            OutputStream output = null;
	    		
	    		// The archive always goes to the same cache path, so each attempt overwrites the
	    		// previous one.
	    		File zipFile = new File(getCacheDir(), "ffmpeg.zip");
	    		output = new FileOutputStream(zipFile);
	
	            byte buffer[] = new byte[1024];
	            long total = 0;
	            int count;

	            int progress = 0;
	            
	            while ((count = input.read(buffer)) != -1)
	            {
	                total += count;
	                progress= (int)((total * 100) / lenghtOfFile);
	                progressDialog.setProgress(progress);
	                output.write(buffer, 0, count);

	                // The chunk just read is written before the flag is checked, so a cancelled
	                // download leaves a partial archive that is never extracted.
	                if(utils.cancelled)
	                	break;
	            }
	
	            output.flush();
	            output.close();
	            input.close();

	            // Preferences are written only after a complete download and extraction, so a
	            // cancelled or failed attempt is retried on the next onCreate.
	            if(!utils.cancelled)
				{
					// EXTRACT: a failed extraction saves nothing, so the module is fetched again
					if(!extractFfmpeg(zipFile.getPath()))
						throw new IOException("ffmpeg extraction failed");
					
		            // SAVE PREFERENCE
		        	SharedPreferences.Editor editor = prefs.edit();
		            // procValue records the stage just completed; stage 3 also stores the flag
		            // that onCreate reads to skip the download.
		            editor.putInt("procValue", stage);
					procValue = stage;
		            editor.commit();
		            
					// SAVE LOLLIPOP DEDICATED PREFERENCE
					if(stage == 3)
					{
						editor.putBoolean("LollipopExe", true);
						editor.commit();

	        	        lollipopInstalled = true;	        	        
					}
				}	
	            
	            progressDialog.dismiss(); 
            }
            catch (Exception e)
            {
            	// Any failure closes the dialog without saving the flag, so the download runs
            	// again the next time the screen opens.
            	progressDialog.dismiss();
            }
			
            return null;
        }
    }
}
