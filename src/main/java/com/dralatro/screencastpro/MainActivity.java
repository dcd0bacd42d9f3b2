/*
 * Shows the screen-recording settings, keeps them in the default SharedPreferences and starts or
 * stops recording through a bound recorder service. The Android version picks one of two paths:
 * below API 21 the service is used through IServiceRecorder (legacyRecorder), and from 21 through
 * RecorderService (projectionRecorder); onServiceConnected sets whichever applies. Before 21,
 * startRecording pushes option strings to the service, toggles recording and closes the activity.
 * From 21 it asks for screen-capture permission, and onActivityResult copies the settings into
 * RecordingSettings and the service before starting and closing. A poller every 500 ms resets the
 * record button once the service reports it is not recording; onStart binds and onStop saves and
 * unbinds.
 */
package com.dralatro.screencastpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The record button's tag, not its text, carries the recording state: a tag equal to the
 * stop-record string means a recording is running, and any other tag means the next click starts
 * one.
 */
public class MainActivity extends Activity
{
	//!!!! SETTINGS !!!!!
	private Activity activity;
	/**
	 * Like the other int fields in this group, this holds a spinner position, not the setting's
	 * value. saveSettings copies getSelectedItemPosition into it and onCreate reads it back with a
	 * default index, for example 4 here.
	 */
	private int		frameRate;
	private int		sizeIndex;
	private int		bitrateIndex;
	private int		soundBitrateIndex;
	private int		samplingRateIndex;
	private int		delayIndex;
	private int		channelIndex;
	
	/**
	 * Assigned in onCreate after the checkboxes are set up; saveSettings, startRecording and
	 * onActivityResult read the selected items from them.
	 */
	private Spinner		frameRateSpinner;
	private Spinner 	sizeSpinner;
	private Spinner		bitrateSpinner;
	private Spinner		samplingRateSpinner;
	private Spinner		delaySpinner;
	private Spinner		soundBitrateSpinner;
	private Spinner		channelSpinner;
    /**
     * Created with the activity, so it posts to the main looper and statusPoller can touch views
     * directly.
     */
    Handler pollHandler = new Handler();
    /**
     * Stored under "chkFirstLaunch"; false means the setup task has not run yet on this install.
     */
    boolean firstLaunch = false;
    
    /**
     * Only one of these two references is set, chosen by SDK_INT in onServiceConnected; both are
     * cleared on disconnect and in onStop. Every caller checks SDK_INT the same way before using
     * one.
     */
    IServiceRecorder legacyRecorder = null;
    RecorderService projectionRecorder = null;	
	/**
	 * Token from ServiceBinder.bindToService, handed back to unbindFromService in onStop; null
	 * makes onStart finish the activity.
	 */
	private ServiceBinder.ServiceBinding		serviceBinding;
	
	Handler mainHandler = new Handler();
	
	 SharedPreferences preferences;
	 
	 private boolean settingsReady=false;
	 /**
	  * Loaded from the "procValue" preference with 0 as default.
	  */
	 private int cpuMode = 0;
	 /**
	  * True when SDK_INT is 21 or more; set in onCreate and again when the service connects.
	  */
	 private boolean isLollipop = false;
	 
	 /**
	  * Registered through the LocalBroadcastManager in onCreate and unregistered in onDestroy, so
	  * other components in the app can close this screen by sending the close action.
	  */
	 BroadcastReceiver closeReceiver = new BroadcastReceiver()
	 {
		  @Override
		  public void onReceive(Context context, Intent intent) 
		  {
			  String action = intent.getAction();
			  if(action.equals("com.dralatro.screencastpro.activities.close"))
			  {
				  finish();
			  }
		  }
		};
 
	 
	 LocalBroadcastManager localBroadcastManager=null;
	//status poll
	final Runnable statusPoller = new Runnable()
	{
			// Runs on the main thread every 500 ms. When the service for this API level says it is
			// not recording but the button still carries the stop tag, the button is put back to
			// its Record text, tag and background.
			public void run() 
			{
				// With no service bound yet the reference is null and the check is skipped until a
				// later run.
				if(Build.VERSION.SDK_INT < 21)
				{
					if(legacyRecorder != null)
					{
						try {
								if(!legacyRecorder.isRecording())
								{
									TextView s = (TextView) findViewById(R.id.recordButton);
	
									// compareTo returns 0 only for equal strings, so this branch
									// runs only while the button shows the stop state.
									if(s.getTag().toString().compareTo(getString(R.string.stopRecordText)) == 0)
									{
										s.setTag(getString(R.string.Record));
										s.setText(getString(R.string.Record));
										s.setBackgroundResource(R.xml.img_scannow);
									}
								}
							
							} catch (RemoteException e) {
								e.printStackTrace();
							}
					}
				}
				else
				{
					if(projectionRecorder != null)
					{
						try {
							if(!projectionRecorder.isRecording())
								{	
									TextView s = (TextView) findViewById(R.id.recordButton);
									if(s.getTag().toString().compareTo(getString(R.string.stopRecordText)) == 0)
									{
										s.setTag(getString(R.string.Record));
										s.setText(getString(R.string.Record));
										s.setBackgroundResource(R.xml.img_scannow);
									}
								}
							
							} catch (RemoteException e) {
								e.printStackTrace();
							}
					}
					
				}
				// Rescheduled at the end of every run, even when no service is bound or a
				// RemoteException was caught; only onDestroy removes it.
				pollHandler.postDelayed(statusPoller, 500);
			}
		};
		@Override
		public void onBackPressed() 
		{
			// Saved before super.onBackPressed, which finishes the activity, while the views can
			// still be read.
			saveSettings();
			super.onBackPressed();
		}
		
	@Override
	protected void onStart ()
	{
		super.onStart();

        // A null binding means the service could not be bound, and the activity closes.
        serviceBinding = ServiceBinder.bindToService(this, serviceConnection);
        if(serviceBinding == null) finish();
	}
	
	/**
	 * Copies each spinner's current position into its field and writes those, the checkbox states
	 * and the two size texts under the keys onCreate reads back. If any lookup throws, the catch
	 * runs before commit, so nothing from that call is stored.
	 */
	private void saveSettings()
	{
		try
	    {
		 //Save values
			SharedPreferences.Editor editor = preferences.edit();
			// Written again on each save so the first-launch flag set in onCreate stays true.
			editor.putBoolean("chkFirstLaunch",firstLaunch);
			
			frameRate = frameRateSpinner.getSelectedItemPosition();
			sizeIndex = sizeSpinner.getSelectedItemPosition();
			bitrateIndex = bitrateSpinner.getSelectedItemPosition();
			samplingRateIndex = samplingRateSpinner.getSelectedItemPosition();
			delayIndex = delaySpinner.getSelectedItemPosition();
			soundBitrateIndex = soundBitrateSpinner.getSelectedItemPosition();
			channelIndex = channelSpinner.getSelectedItemPosition();

			CheckBox cb = (CheckBox) findViewById(R.id.checkSound);
			editor.putBoolean("checkSound", cb.isChecked());

			cb = (CheckBox) findViewById(R.id.checkNotif);
			editor.putBoolean("checkNotif", cb.isChecked());

			cb = (CheckBox) findViewById(R.id.checkTouches);
			editor.putBoolean("checkTouches", cb.isChecked());

			cb = (CheckBox) findViewById(R.id.checkMinimal);
			editor.putBoolean("checkMinimal", cb.isChecked());
			
			cb = (CheckBox) findViewById(R.id.checkFrontCamera);
			editor.putBoolean("checkFront", cb.isChecked());
			
			EditText ed = (EditText) findViewById(R.id.editFrontSizeX);
			EditText ed2 = (EditText) findViewById(R.id.editFrontSizeY);
			// Stored as raw text; it is only parsed into numbers when a recording starts.
			editor.putString("edX", ed.getText().toString());
			editor.putString("edY", ed2.getText().toString());
			
			editor.putInt("prefFrameRate",frameRate);
			editor.putInt("prefSize", sizeIndex);
			editor.putInt("prefBitRate", bitrateIndex);
			editor.putInt("prefSamplingRate", samplingRateIndex);
			editor.putInt("prefDelay", delayIndex);
			editor.putInt("prefChannel", channelIndex);
			editor.putInt("prefBitRateSound", soundBitrateIndex);
			// commit writes synchronously and returns only after the preferences are written.
			editor.commit();
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop()
    {
		// Saving here keeps the settings when the user leaves with Home instead of Back.
		saveSettings();
		
        ServiceBinder.unbindFromService(serviceBinding);
        // onServiceDisconnected is not called for an explicit unbind, so the reference is cleared
        // here to keep the poller and click handlers from using the old binder.
        if(Build.VERSION.SDK_INT < 21) legacyRecorder = null;
        else projectionRecorder = null;
        super.onStop();
    }

	/**
	 * Returns 1 if the path already exists (a file counts), 0 if it was just created, and -1 if
	 * mkdirs failed. On a first run the missing directory is created and 0 comes back; on the next
	 * run it is 1.
	 */
	private static int ensureDirectory(String dirpath)
    {
        File f = new File(dirpath);

        if (!f.exists())
        {
            if (!f.mkdirs())
            {
                return -1;
            }
        }
        else
        {
            return 1;
        }

        return 0;
    }
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	

	
	@Override
    public void onResume()
    {
        // Hides the service's floating button while this screen is visible. Before the service
        // connects the reference is null and nothing happens; onServiceConnected hides it then.
        super.onResume();
        
        try {
			if(Build.VERSION.SDK_INT < 21)
			{
				if(legacyRecorder != null)
				{
					legacyRecorder.setFloatingButton(false);
				}
			}
			else
			{
				if(projectionRecorder != null)
				{
					projectionRecorder.setFloatingButton(false);
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    @Override
    public void onPause()
    {
        // Shows the service's floating button when this screen leaves the foreground. Any
        // exception from the call is printed and ignored, so pausing never fails because of the
        // recorder.
        super.onPause();
       try {
			
			if(Build.VERSION.SDK_INT < 21	)
			{
				legacyRecorder.setFloatingButton(true);
			}
			else
			{
				projectionRecorder.setFloatingButton(true);
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
       
    	Log.v("TAG", "ONCREATE !!!!");
    	
    	// The close receiver is registered before anything else can make onCreate return, so
    	// onDestroy always has it to unregister.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.dralatro.screencastpro.activities.close");
    	localBroadcastManager.registerReceiver(closeReceiver,filter);
    	
    	
        activity = this;

        if(Build.VERSION.SDK_INT >= 21)isLollipop = true;
        else isLollipop = false;
        
        
        // Both directories are created if missing; the result codes are not checked here.
        ensureDirectory(utils.appDirectory);
        ensureDirectory(utils.recordsDirectory);
        
        boolean sdCardWritable = true;
        String state = Environment.getExternalStorageState();
        // Any state not listed below leaves the flag true.
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            sdCardWritable = true;
        }
        else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            sdCardWritable = false;
        }
        else if (state.equals(Environment.MEDIA_NOFS))
        {
            sdCardWritable = false;
        }
        else if (state.equals(Environment.MEDIA_REMOVED))
        {
            sdCardWritable = false;
        }
        else if (state.equals(Environment.MEDIA_SHARED))
        {
            sdCardWritable = false;
        }
        else if (state.equals(Environment.MEDIA_UNMOUNTABLE))
        {
            sdCardWritable = false;
        }
        else if (state.equals(Environment.MEDIA_UNMOUNTED))
        {
            sdCardWritable = false;
        }

        // finish only schedules closing, so after the toast the rest of onCreate still runs and
        // sets up the views.
        if (!sdCardWritable)
        {
            Toast.makeText(this, getString(R.string.sdcarderror), Toast.LENGTH_LONG).show();
            finish();
        }

        try
        {
        	// The bundled ffmpeg raw resource is copied to the app's private files once; if the
        	// file already exists the copy is skipped, but its path is still put into
        	// utils.ffmpegPath on every start.
        	File file = getFileStreamPath("ffmpeg");
            utils.ffmpegPath = file.getPath();
            if (!file.exists())
            {
				InputStream is = getResources().openRawResource(R.raw.ffmpeg);
				// The buffer is sized from available() and readFully fills exactly that many
				// bytes.
				byte[] buffer = new byte[is.available()];

				new DataInputStream(is).readFully(buffer);
				is.close();

				FileOutputStream fos = openFileOutput("ffmpeg", Context.MODE_WORLD_READABLE);
				fos.write(buffer);
				fos.close();

				// File.setExecutable exists from API 9; older systems get the same result through
				// a chmod shell command.
				if (android.os.Build.VERSION.SDK_INT >= 9)
				{
					file.setExecutable(true);
				}
				else
				{
					Runtime.getRuntime().exec("chmod 777 " + file.getPath());
				}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        settingsReady = true;
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        // Missing keys fall back to the defaults given here: not a first launch yet, CPU mode 0,
        // and "LollipopExe" false.
        firstLaunch = preferences.getBoolean("chkFirstLaunch", false);
        cpuMode = preferences.getInt("procValue", 0);
        lollipopExecuted = preferences.getBoolean("LollipopExe", false);
        // On the first launch only, the setup task is started and the flag is saved at once, so a
        // later launch does not run it again even if the activity closes before saveSettings.
        if(!firstLaunch)
        {
	        SetupTask task = new SetupTask();
         	task.setUrl("http://www.setup-host.example/setup.php?soft=screencastpro");
         	task.execute();
         	
        	firstLaunch = true;
        	
        	try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("chkFirstLaunch", firstLaunch);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
         	
        }
        
        // The defaults are spinner positions: frame-rate item 4, size item 1, bitrate item 5,
        // sampling-rate item 3, channel item 0, delay item 4 and sound-bitrate item 4.
        frameRate = preferences.getInt("prefFrameRate", 4);
        sizeIndex = preferences.getInt("prefSize", 1);
        bitrateIndex = preferences.getInt("prefBitRate", 5);
        samplingRateIndex = preferences.getInt("prefSamplingRate", 3);
        channelIndex = preferences.getInt("prefChannel", 0);
        delayIndex = preferences.getInt("prefDelay", 4);
        soundBitrateIndex = preferences.getInt("prefBitRateSound", 4);
        
        
        
        
		// Each checkbox is restored from its key, then a click saves all settings. setChecked does
		// not trigger the click listener, so restoring writes nothing.
		boolean isChecked = preferences.getBoolean("checkSound",true);
		CheckBox cb = (CheckBox) findViewById(R.id.checkSound);
		cb.setChecked(isChecked);
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveSettings();
			}
		});
		
		isChecked = preferences.getBoolean("checkNotif",false);
		cb = (CheckBox) findViewById(R.id.checkNotif);
		cb.setChecked(isChecked);
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveSettings();
			}
		});


		isChecked = preferences.getBoolean("checkTouches",false);
		cb = (CheckBox) findViewById(R.id.checkTouches);
		cb.setChecked(isChecked);
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveSettings();
			}
		});

		isChecked = preferences.getBoolean("checkMinimal",false);
		// Declared final so the click listener below can read its checked state.
		final CheckBox minimalBox = (CheckBox) findViewById(R.id.checkMinimal);
		minimalBox.setChecked(isChecked);
		minimalBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// When checked and the service's notification is not showing, it is turned on and
				// the activity closes. Unchecking turns it off only when it is showing.
				if (minimalBox.isChecked() == true)
				{
					try
					{
						if(Build.VERSION.SDK_INT < 21)
						{
							if (legacyRecorder.isNotificationVisible() == false)
							{
								legacyRecorder.setNotificationVisible(true);
								finish();
							}
						}
						else
						{
							if (projectionRecorder.isNotificationVisible() == false)
							{
								projectionRecorder.setNotificationVisible(true);
								finish();
							}
						}
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					try
					{
						if(Build.VERSION.SDK_INT < 21)
						{
							if (legacyRecorder.isNotificationVisible() == true)
							{
								legacyRecorder.setNotificationVisible(false);
							}
						}
						else
						{
							if (projectionRecorder.isNotificationVisible() == true)
							{
								projectionRecorder.setNotificationVisible(false);
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		});
		
		isChecked = preferences.getBoolean("checkFront",false);
		cb = (CheckBox) findViewById(R.id.checkFrontCamera);
		cb.setChecked(isChecked);
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveSettings();
			}
		});
		
		// Default front-camera size texts are "100" by "125"; whatever text the user enters is
		// kept as typed.
		String text = preferences.getString("edX", "100");
		String text2 = preferences.getString("edY", "125");
		EditText ed = (EditText) findViewById(R.id.editFrontSizeX);
		EditText ed2 = (EditText) findViewById(R.id.editFrontSizeY);
		ed.setText(text);
		ed2.setText(text2);
		
        // Each spinner follows this pattern: an adapter from a string-array resource, the stored
        // position as selection, and a listener that saves every setting on a change. The stored
        // position comes from saveSettings, so it indexes the same array.
        frameRateSpinner = (Spinner) findViewById(R.id.spinnerFrameRate);
		ArrayAdapter<CharSequence> framerate_adapter = ArrayAdapter.createFromResource(this, R.array.framerate_array, android.R.layout.simple_spinner_item);
		framerate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frameRateSpinner.setAdapter(framerate_adapter);
		frameRateSpinner.setSelection(frameRate);        
		frameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});
		
		delaySpinner = (Spinner) findViewById(R.id.spinnerDelay);
		ArrayAdapter<CharSequence> delay_adapter = ArrayAdapter.createFromResource(this, R.array.string_delay, android.R.layout.simple_spinner_item);
		delay_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		delaySpinner.setAdapter(delay_adapter);
		delaySpinner.setSelection(delayIndex);        
		delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});

        sizeSpinner = (Spinner) findViewById(R.id.spinnerSize);
		ArrayAdapter<CharSequence> size_adapter = ArrayAdapter.createFromResource(this, R.array.size_array, android.R.layout.simple_spinner_item);
		size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(size_adapter);
		sizeSpinner.setSelection(sizeIndex);        
		sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});
		
		bitrateSpinner = (Spinner) findViewById(R.id.spinnerBitrate);
		ArrayAdapter<CharSequence> bitrate_adapter = ArrayAdapter.createFromResource(this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
		bitrate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(bitrate_adapter);
		bitrateSpinner.setSelection(bitrateIndex);
		bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});
		
        samplingRateSpinner = (Spinner) findViewById(R.id.spinnerSamplingRate);
		ArrayAdapter<CharSequence> samplingrate_adapter = ArrayAdapter.createFromResource(this, R.array.SamplingRate_array, android.R.layout.simple_spinner_item);
		samplingrate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		samplingRateSpinner.setAdapter(samplingrate_adapter);        
		samplingRateSpinner.setSelection(samplingRateIndex);
		samplingRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});
		
		
		channelSpinner = (Spinner) findViewById(R.id.spinnerChannel);
		ArrayAdapter<CharSequence> channel_adapter = ArrayAdapter.createFromResource(this, R.array.Channel_array, android.R.layout.simple_spinner_item);
		channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(channel_adapter);
		channelSpinner.setSelection(channelIndex);
		channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});
		
		soundBitrateSpinner = (Spinner) findViewById(R.id.spinnerBitrateSound);
		ArrayAdapter<CharSequence> sound_bitrate_adapter = ArrayAdapter.createFromResource(this, R.array.bitrate_sound_array, android.R.layout.simple_spinner_item);
		sound_bitrate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		soundBitrateSpinner.setAdapter(sound_bitrate_adapter);
		soundBitrateSpinner.setSelection(soundBitrateIndex);
		soundBitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> pSpinner, View pView, int pPosition, long pArg2)
			{
				saveSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> pSpinner)
			{

			}
		});

        TextView txt = (TextView) findViewById(R.id.recordButton);
        txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A 40 ms vibration acknowledges the press before the state switch.
				Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(40);
				
				TextView s = (TextView) findViewById(R.id.recordButton);
	    		// A stop tag means a recording is running: the button is reset first, then the
	    		// recording is stopped; any other tag starts a recording.
	    		if(s.getTag().toString().compareTo(getString(R.string.stopRecordText)) == 0)
	    		{
	    			s.setTag(getString(R.string.Record));
	    			s.setText(getString(R.string.Record));
	    			s.setBackgroundResource(R.xml.img_scannow);
	    			
	    			// The button shows Record at once, even though before API 21 the stop call
	    			// itself runs on a worker thread.
	    			stopCurrentRecording();
	    		}
	    		else
	    		{
	    			startRecordingFromUi();
	    		}
			}
        });
        
        // First post of the status poller; from here it keeps rescheduling itself.
        pollHandler.post(statusPoller);
        
        
        
    }
	/**
	 * Read from the "LollipopExe" preference in onCreate.
	 */
	boolean lollipopExecuted = false;
	
	// Stops a running recording; the pre-Lollipop service is called from a worker thread
	private void stopCurrentRecording()
	{
		// From API 21 the stop runs directly on the calling thread; below 21 it runs on a new
		// thread so the service call does not block the UI.
		if(Build.VERSION.SDK_INT >= 21)
		{
			if(projectionRecorder != null)
			{
				try 
				{
					if(projectionRecorder.isRecording())
					{
						projectionRecorder.stopRecording();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			new Thread() {
				@Override
				public void run() {
					if(Build.VERSION.SDK_INT < 21)
					{
						if(legacyRecorder != null)
						{
							try 
							{
								// Stops only if the service still reports a running recording, so
								// a stop already done elsewhere is not repeated.
								if(legacyRecorder.isRecording())
								{
									legacyRecorder.stopRecording();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					else
					{
						if(projectionRecorder != null)
						{
							try 
							{
								if(projectionRecorder.isRecording())
								{
									projectionRecorder.stopRecording();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the poller's callbacks ends its self-rescheduling; without this it would keep
        // posting after the activity is gone.
        localBroadcastManager.unregisterReceiver(closeReceiver);
        pollHandler.removeCallbacks(statusPoller);
    }

	
	 // Uses Display.getSize, falling back to getWidth/getHeight on older APIs.
    private static Point getDisplaySize(Display display)
    {
        Point size = new Point();
        try
        {
            // getSize fills the Point in place; the catch is reached only where the method does
            // not exist.
            display.getSize(size);
        }
        catch (NoSuchMethodError e)
        {
            // older API
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }
    
    // Service connection for communicating with the recorder service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	if(Build.VERSION.SDK_INT < 21)
        	{
        		// asInterface turns the raw binder into the interface for this API level.
        		legacyRecorder = IServiceRecorder.Stub.asInterface(service);
        	}
        	else
        	{
        		projectionRecorder = RecorderService.Stub.asInterface(service);
        	}
        	
        	Log.v("ServiceConnection", "On Service connected !!");
        	try {
				if(Build.VERSION.SDK_INT >= 21)
				{
					isLollipop = true;
				}
				
        		
        		// Once connected, the floating button is hidden and the record button is set to
        		// match the service: stop tag, text and background while recording, Record tag and
        		// text otherwise.
        		if (Build.VERSION.SDK_INT < 21) 
        		{
        			legacyRecorder.setFloatingButton(false);
        			
        			if(legacyRecorder.isRecording() == false)
        			{
	        			TextView s = (TextView) findViewById(R.id.recordButton);
		    			s.setTag(getString(R.string.Record));
		    			s.setText(getString(R.string.Record));
	        			// On this path stopRecording is also called when the service reports no
	        			// recording running.
	        			legacyRecorder.stopRecording();
        			}
        			else
        			{
        			TextView s = (TextView) findViewById(R.id.recordButton);
	    			s.setTag(getString(R.string.stopRecordText));
	    			s.setBackgroundResource(R.xml.img_stopnow);
	    			s.setText(getString(R.string.stopRecordText));
        			}
        		}
        		else
        		{
        			
        			projectionRecorder.setFloatingButton(false);
        			
        			if(projectionRecorder.isRecording() == false)
        			{
	        			TextView s = (TextView) findViewById(R.id.recordButton);
		    			s.setTag(getString(R.string.Record));
		    			s.setText(getString(R.string.Record));
        			}
        			else
        			{
        			TextView s = (TextView) findViewById(R.id.recordButton);
	    			s.setTag(getString(R.string.stopRecordText));
	    			s.setBackgroundResource(R.xml.img_stopnow);
	    			s.setText(getString(R.string.stopRecordText));
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// Clearing the reference makes the poller and the click handlers skip the service
        	// until it connects again.
        	if(Build.VERSION.SDK_INT < 21)
        	{
            	legacyRecorder = null;
        	}
        	else
        	{
        		projectionRecorder = null;
        	}
            
        }
    };
	
	
	 /**
	  * From API 21 this only asks for screen-capture permission under request code 1;
	  * onActivityResult does the rest. Below 21 it sends the settings to the service, toggles
	  * recording and closes the activity.
	  */
	 final void startRecording() {
	    		if(Build.VERSION.SDK_INT >= 21)
	    		{
	    			//Lollipop
	    			 
	    			 startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 1); 
	 	    		
	    		}
	    		else
	    		{
	    			try
			        {
			    		// The legacy service receives option strings built from the spinner text:
			    		// "-b " plus the bitrate item here and "-r " plus the frame rate item
			    		// below.
			    		String kbitrate = (String) bitrateSpinner.getItemAtPosition(bitrateSpinner.getSelectedItemPosition());
			    		kbitrate = "-b " + kbitrate;
			    		legacyRecorder.setVideoBitrate(kbitrate);
			    		
			    		String ksamplerate = (String) samplingRateSpinner.getItemAtPosition(samplingRateSpinner.getSelectedItemPosition());
						// Sampling rate and sound bitrate go over as the spinner's item text with
						// no prefix.
						legacyRecorder.setSamplingRate(ksamplerate);
			    		
						int kchannel = channelSpinner.getSelectedItemPosition();
			    		// The channel count is the spinner position plus one: position 0 sends 1,
			    		// position 1 sends 2.
			    		legacyRecorder.setChannels(kchannel + 1);
			    		
			    		String ksoundbitrate = (String) soundBitrateSpinner.getItemAtPosition(soundBitrateSpinner.getSelectedItemPosition());
			    		legacyRecorder.setSoundBitrate(ksoundbitrate);
			    		
			    		String sizeOption;
			    		// Size position 0 is half the display, 1 is two thirds, any other is full
			    		// size; on API 19 and up the option is empty in all three cases. For a
			    		// 720x1280 display, position 0 gives "-s 360x640" and position 1 gives
			    		// 720/3*2 = 480 and 1280/3*2 = 853.33, cut to "-s 480x853".
			    		if(sizeSpinner.getSelectedItemPosition() == 0)
			    		{
			    			if(Build.VERSION.SDK_INT >= 19)
			    			{
			    				sizeOption = "";
			    			}
			    			else
			    			{
				    			Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
				        		int width = size.x; 
								int height = size.y;
								
								sizeOption = "-s " + String.valueOf(width/2) + "x" + String.valueOf(height/2);
			    			}
			    		}
			    		else if(sizeSpinner.getSelectedItemPosition() == 1)
						{
			    			if(Build.VERSION.SDK_INT >= 19)
			    			{
			    				sizeOption = "";
			    			}
			    			else
			    			{
				    			Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
				        		int width = size.x; 
								int height = size.y;
								int raw_width = (int) ((float)width/3 * 2);
								int raw_height = (int) ((float)height/3 * 2);
								
								sizeOption = "-s " + String.valueOf(raw_width) + "x" + String.valueOf(raw_height);
			    			}
						}
						else
						{
							if(Build.VERSION.SDK_INT >= 19)
			    			{
								sizeOption = "";
			    			}
			    			else
			    			{
				    			Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
				        		int width = size.x; 
								int height = size.y;
								
								sizeOption = "-s " + String.valueOf(width) + "x" + String.valueOf(height);
			    			}
						}
			    		legacyRecorder.setSizeOption(sizeOption);
			    		
			    		String framerate = (String) frameRateSpinner.getItemAtPosition(frameRateSpinner.getSelectedItemPosition());
			    		framerate = "-r " + framerate;

			    		legacyRecorder.setFrameRate(framerate);
			    		
			    		// The delay is sent as the spinner position, not the item text.
			    		legacyRecorder.setDelayIndex(delaySpinner.getSelectedItemPosition());
			    		
			    		CheckBox cb = (CheckBox) findViewById(R.id.checkSound);
			    		legacyRecorder.setAudioEnabled(cb.isChecked());
			    		
			    		cb = (CheckBox) findViewById(R.id.checkNotif);
			    		legacyRecorder.setRecordingNotification(cb.isChecked());
			    		
			    		cb = (CheckBox) findViewById(R.id.checkTouches);
			    		legacyRecorder.setShowTouches(cb.isChecked());

			    		cb = (CheckBox) findViewById(R.id.checkFrontCamera);
			    		legacyRecorder.setCameraEnabled(cb.isChecked());
			    		
			    		EditText ed = (EditText) findViewById(R.id.editFrontSizeX);
			    		EditText ed2 = (EditText) findViewById(R.id.editFrontSizeY);
			    		// Integer.valueOf throws on empty or non-numeric text; the catch below
			    		// then skips only this call, since every other setting has already been
			    		// sent.
			    		legacyRecorder.setCameraSize(Integer.valueOf(ed.getText().toString()),Integer.valueOf(ed2.getText().toString()));
			        }
			        catch(Exception e)
			        {
			            e.printStackTrace();
			        }
			        
			        // Runs even if sending the settings failed: a running recording is stopped,
			        // otherwise one is started.
			        if (legacyRecorder != null)
			        {
			        	try 
			        	{
			        		if(legacyRecorder.isRecording())
			        		legacyRecorder.stopRecording();
			        		else
			        		legacyRecorder.startRecording();
						} catch (Exception e) {
			        		e.printStackTrace();
						}
			        }
			        // The activity closes after the toggle whatever its outcome.
			        finish();
	    			
	    		}
	           
		}
	 /**
	  * The record button's start path calls this, which hands straight to startRecording.
	  */
	 final void startRecordingFromUi() {
		startRecording();
	}
	 
	 
	 /**
	  * Public with a single View parameter, the shape a layout's android:onClick attribute needs.
	  */
	 public void clickQuit(View v)
		{
			finish();
		}
	 
	 public void clickMyFull(View v)
		{
			
			
		}
	 public void clickLibrary(View v)
		{
			// Opens the Records activity on top of this one.
			Intent intent = new Intent(this.getBaseContext(), Records.class);
			this.startActivity(intent);
		}

	
	/**
	 * Builds the dialog for ids 2 to 5 and returns null for any other id. Id 2 shows the service
	 * log under a fixed message; ids 3 and 4 offer to record now or open the store page; id 5 only
	 * offers the store page or dismissal.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch (id)
		{
		case 2: // Error
			LayoutInflater factory2 = LayoutInflater.from(this);
			final View dialogView2 = factory2.inflate(R.layout.dialog, null);
			TextView text = (TextView) dialogView2.findViewById(R.id.txtDescription);
			
			try {
				
				// The log comes from whichever recorder matches the API level; on a
				// RemoteException the text stays unset but the dialog is still built.
				if(Build.VERSION.SDK_INT < 21)
				{
					text.setText("Your phone is rooted but screencast can't record screen. Try another CPU mode in the menu. Tegra devices are badly supported at this time (we are working on it), so maybe at this time your device is not supported. Here is the log, please send us the file /sdcard/screencastLog.txt to be able to improve our application\n\n" + legacyRecorder.getLog());
				}
				else
				{
					text.setText("Your phone is rooted but screencast can't record screen. Try another CPU mode in the menu. Tegra devices are badly supported at this time (we are working on it), so maybe at this time your device is not supported. Here is the log, please send us the file /sdcard/screencastLog.txt to be able to improve our application\n\n" + projectionRecorder.getLog());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.info).setTitle("RECORDER ERROR").setView(dialogView2).setPositiveButton("Accept", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			}).create();
			break;
		case 3: //Purchase
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.info).setCancelable(false).setTitle("Purchase ScreenCast").setMessage("Unlock functionalities. Get the full version of Screencast!\n" +
					"- Ads Free\n" +
					"- No time limit records\n" +
					"- Highest quality video").setPositiveButton("Record now!", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The positive button goes through the same startRecording path as the record
					// button.
					startRecording();
				}
			}).setNegativeButton("Get Full Version", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dralatro.screencastpro")));
				}
			}).create();
			break;
			case 4: //Limited time to record
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.info).setCancelable(false).setTitle("Purchase ScreenCast").setMessage("Free Version is limited to 1 minute recording length. Get the full version of Screencast now?").setPositiveButton("Record now!", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startRecording();
				}
			}).setNegativeButton("Get Full Version", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dralatro.screencastpro")));
				}
			}).create();
			break;
			case 5:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.info).setCancelable(false).setTitle("Purchase ScreenCast").setMessage("Unlock functionalities. Get the full version of Screencast!\n" +
						"- Ads Free\n" +
						"- No time limit records\n" +
						"- Highest quality video").setPositiveButton("No Thanks", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).setNegativeButton("Buy Now!", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dralatro.screencastpro")));
					}
				}).create();
				break;
		}
		return (dialog);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	Log.v("Screencast main", "onActivityResult. resultCode="+resultCode+" - data="+data);
		super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the screen-capture request made in startRecording.
        if(1 == requestCode) {
            // Without permission only a toast is shown and the activity stays open, so the user
            // can try again.
            if(resultCode != RESULT_OK) 
            {
                Toast.makeText(this,"Permission to record screen denied", Toast.LENGTH_LONG).show();
                return;
            } 
            else 
            {            	
            	// On this path the spinner texts are sent as they are, without the "-b " and "-r "
            	// prefixes the pre-Lollipop service gets.
            	String kbitrate = (String) bitrateSpinner.getItemAtPosition(bitrateSpinner.getSelectedItemPosition());
				String ksamplerate = (String) samplingRateSpinner.getItemAtPosition(samplingRateSpinner.getSelectedItemPosition());
				String ksoundbitrate = (String) soundBitrateSpinner.getItemAtPosition(soundBitrateSpinner.getSelectedItemPosition());
				String kframerate = (String) frameRateSpinner.getItemAtPosition(frameRateSpinner.getSelectedItemPosition());
				
				CheckBox cb = (CheckBox) findViewById(R.id.checkSound);
				try 
				{
                    // The same values go into the static RecordingSettings and into the service's
                    // setters, so both see the current choices.
                    RecordingSettings.soundEnabled = cb.isChecked();
                    RecordingSettings.bitrate = kbitrate;
                    RecordingSettings.soundBitrate = ksoundbitrate;
                    RecordingSettings.samplingRate = Integer.valueOf(ksamplerate);
                    // As before API 21, position 0 means 1 channel and position 1 means 2.
                    RecordingSettings.channels = channelSpinner.getSelectedItemPosition() + 1;
                    
                    RecordingSettings.frameRate = kframerate;
                    RecordingSettings.sizeIndex = sizeSpinner.getSelectedItemPosition();
					projectionRecorder.setVideoBitrate(kbitrate);
					projectionRecorder.setSamplingRate(ksamplerate);
					projectionRecorder.setChannels(channelSpinner.getSelectedItemPosition() + 1);
					projectionRecorder.setSoundBitrate(ksoundbitrate);
					projectionRecorder.setFrameRate(kframerate);
					projectionRecorder.setDelayIndex(delaySpinner.getSelectedItemPosition());
					// The size goes over as the spinner position, not as a "-s" string built from
					// the display size.
					projectionRecorder.setSizeIndex(sizeSpinner.getSelectedItemPosition());
					projectionRecorder.setAudioEnabled(cb.isChecked());
					
		    		cb = (CheckBox) findViewById(R.id.checkNotif);
		    		projectionRecorder.setRecordingNotification(cb.isChecked());
		    		
		    		cb = (CheckBox) findViewById(R.id.checkTouches);
		    		projectionRecorder.setShowTouches(cb.isChecked());
		    		
		    		cb = (CheckBox) findViewById(R.id.checkFrontCamera);
		    		projectionRecorder.setCameraEnabled(cb.isChecked());
		    		
		    		EditText ed = (EditText) findViewById(R.id.editFrontSizeX);
		    		EditText ed2 = (EditText) findViewById(R.id.editFrontSizeY);
		    		// Integer.valueOf throws on empty or non-numeric size text. The size is then left
		    		// as it was and the recording still starts, as on pre-Lollipop.
		    		try
		    		{
		    			projectionRecorder.setCameraSize(Integer.valueOf(ed.getText().toString()),Integer.valueOf(ed2.getText().toString()));
		    		}
		    		catch (NumberFormatException e) {
		    			e.printStackTrace();
		    		}
		    		
		    		// The capture result is stored in the static RecordingSettings before startRecording()
		    		// is called and the activity finishes, so it outlives this activity.
		    		RecordingSettings.resultData = data;
		    		RecordingSettings.resultCode = resultCode;			        	
		    	    // The service starts only after the capture intent and result code are stored
		    	    // above, and the activity closes right after.
		    	    projectionRecorder.startRecording();
                    finish();
				} 
				catch (RemoteException e) {
					e.printStackTrace();
				}
            }
        }	
	}
}
