/*
 * Plain static holder with no logic. ServiceRecorder reads resultCode and resultData when a
 * projection recording begins, and every field keeps its value until it is written again.
 */
package com.dralatro.screencastpro;

import android.content.Intent;

// What MainActivity hands to the recorder service when a screen capture is granted. The fields
// are static so that they outlive the activity, which finishes as the recording begins.
public class RecordingSettings
{
	public static boolean soundEnabled;
	public static String bitrate;
	public static String soundBitrate;
	public static int samplingRate;
	public static int channels;
	public static String frameRate;
	public static int sizeIndex;

	// the screen capture consent: resultData carries the MediaProjection token
	public static Intent resultData;
	/**
	 * The result code that goes with resultData to getMediaProjection.
	 */
	public static int resultCode;
}
