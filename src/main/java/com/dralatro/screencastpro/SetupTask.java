/*
 * Runs a GET on the URL given to setUrl on a background thread and returns the whole body, with a
 * newline after each line. setUrl must be called before execute.
 */
package com.dralatro.screencastpro;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends the first launch's setup request and reads the reply. Failures are printed, never thrown.
public class SetupTask extends AsyncTask<Void, Void, String>
{
	private String url;

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		StringBuilder reply = new StringBuilder();

		try
		{
			// An unset url makes new URL throw. The catch below then returns an empty reply.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;

			while ((line = reader.readLine()) != null)
			{
				reply.append(line).append('\n');
			}

			reader.close();
			connection.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// After a failure this returns the lines read before it, often none.
		return reply.toString();
	}
}
