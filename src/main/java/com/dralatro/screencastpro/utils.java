/*
 * Static paths and helpers shared by the screens: the app's folders on external storage, flags
 * read across screens, a free output file name and a time format.
 */
package com.dralatro.screencastpro;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class utils
{
	/**
	 * Fixed once when the class loads, from the storage root at that moment. recordsDirectory is
	 * built from it.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory().getPath() + "/ScreenCast";
	public static String recordsDirectory = appDirectory + "/Records";

	// set by the download dialog's Cancel button
	public static boolean cancelled = false;

	// the app's copy of ffmpeg, set by MainActivity when it opens
	public static String ffmpegPath;

	// directory/name_<n>ext with the smallest n >= 1 not yet taken
	public static String buildOutputPath(String directory, String name, String ext)
	{
		int n = 1;
		// ext must include its dot. If clip_1.mp4 exists, then name clip and ext .mp4 give
		// clip_2.mp4.
		File file = new File(directory, name + "_" + n + ext);

		while (file.exists())
		{
			n++;
			file = new File(directory, name + "_" + n + ext);
		}

		return file.getPath();
	}

	// milliseconds as HH:MM:SS:mmm
	public static String formatTime(int ms)
	{
		int seconds = ms / 1000;

		// 3725042 ms gives 3725 s, which is 1 hour, 2 minutes, 5 seconds and 42 ms, so
		// 01:02:05:042. Hours above 99 widen the first field.
		return String.format(Locale.US, "%02d:%02d:%02d:%03d", seconds / 3600, (seconds % 3600) / 60, seconds % 60, ms % 1000);
	}
}
