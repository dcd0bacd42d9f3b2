package com.dralatro.screencastpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

// The host's part, as a device would do it: external storage mounted, the real ServiceRecorder
// bound when the app binds it, and the stand-in for the setup and module hosts started. Used by
// the Start and the tests, which share utils' folders: each begins with no recordings.
public class Host
{
	public static ServiceRecorder start() throws Exception
	{
		StandInHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File[] recordings = new File(utils.recordsDirectory).listFiles();
		// listFiles gives null when the folder does not exist yet, and the loop then does nothing.
		for (int i = 0; recordings != null && i < recordings.length; i++)
		{
			recordings[i].delete();
		}

		Application app = RuntimeEnvironment.getApplication();
		ServiceRecorder service = Robolectric.setupService(ServiceRecorder.class);
		// Registers the service's own binder for this component, so the app's bind reaches this
		// same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceRecorder.class), service.onBind(null));
		return service;
	}
}
