/*
 * cut blocks until ffmpeg exits. It clears hasError, doneText and processedCount first, and it
 * sets finished at the end whether or not the cut worked. Another thread can therefore poll these
 * static fields while it runs. cancel kills the process stored by the running cut, which ends the
 * read loop and leads to a non-zero exit.
 */
package com.dralatro.screencastpro;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// Cuts a part of a video with the app's ffmpeg, without re-encoding. The static counters are read
// by the cut screen's progress dialog.
public class videoTrimmer
{
	/**
	 * These fields are static, so every trimmer shares them, and readers see them without locks.
	 */
	public static boolean finished = false;
	public static boolean hasError = false;
	public static String doneText = "";
	// seconds of the output written so far
	public static int processedCount = 0;

	private Process process;

	// Writes [startSec, startSec + lengthSec) of in to out. Runs in the calling thread.
	public void cut(int startSec, int lengthSec, String in, String out)
	{
		hasError = false;
		doneText = "";
		processedCount = 0;

		try
		{
			// -ss before -i seeks in the input, and -c copy copies the streams, so the cut starts
			// at a key frame. -y overwrites out. stderr is merged so that one reader gets all
			// output.
			process = new ProcessBuilder(utils.ffmpegPath, "-ss", String.valueOf(startSec), "-t", String.valueOf(lengthSec),
					"-i", in, "-c", "copy", "-y", out).redirectErrorStream(true).start();

			// ffmpeg ends its progress lines with \r, which readLine takes as a line end
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;

			while ((line = reader.readLine()) != null)
			{
				int index = line.indexOf("time=");

				if (index >= 0)
				{
					// time=HH:MM:SS.cc
					doneText = line.substring(index + 5).split(" ")[0];
					String[] parts = doneText.split(":");

					if (parts.length == 3)
					{
						// The seconds part is truncated. 00:01:02.50 gives 0 + 60 + 2 = 62.
						processedCount = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
					}
				}
			}

			// Any non-zero exit counts as an error, including one after cancel.
			hasError = process.waitFor() != 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			hasError = true;
		}

		finished = true;
	}

	public void cancel()
	{
		if (process != null)
		{
			// The loop in cut then sees the stream end, and waitFor returns.
			process.destroy();
		}
	}
}
