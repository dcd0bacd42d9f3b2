/*
 * Starts ServiceRecorder and binds to it on the application context. It returns a handle that
 * holds the context and connection that unbinding needs later.
 */
package com.dralatro.screencastpro;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

// Starts and binds ServiceRecorder. The service is started as well as bound, so that a recording
// outlives the screen that began it.
public class ServiceBinder
{
	public static class ServiceBinding
	{
		final Context context;
		final ServiceConnection connection;

		ServiceBinding(Context context, ServiceConnection connection)
		{
			this.context = context;
			this.connection = connection;
		}
	}

	// Returns null when the service cannot be bound.
	public static ServiceBinding bindToService(Context context, ServiceConnection connection)
	{
		// The application context is used for start, bind and unbind alike, so the binding does
		// not depend on the calling screen's lifetime. Unbinding must use the same context, so the
		// handle keeps it.
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, ServiceRecorder.class);

		appContext.startService(intent);

		// startService has already run at this point, so a failed bind does not undo the start.
		if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			return null;
		}
		return new ServiceBinding(appContext, connection);
	}

	public static void unbindFromService(ServiceBinding binding)
	{
		// Accepts the null that bindToService returns when the bind fails.
		if (binding != null)
		{
			binding.context.unbindService(binding.connection);
		}
	}
}
