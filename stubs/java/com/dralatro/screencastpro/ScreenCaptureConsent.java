package com.dralatro.screencastpro;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Proxy;

// Stand-in for the device's screen-capture consent: what the system dialog returns when the user
// allows the capture. The result Intent carries a token whose IMediaProjection answers every call
// with a default value; the callback the MediaProjection gives to start() is kept, so that the
// capture can be revoked as the system would revoke it.
public class ScreenCaptureConsent extends Binder
{
	private IMediaProjectionCallback callback;

	public ScreenCaptureConsent()
	{
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (proxy, method, args) ->
				{
					if (method.getName().equals("start"))
					{
						callback = (IMediaProjectionCallback) args[0];
					}
					if (method.getName().equals("asBinder"))
					{
						return this;
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
					{
						return method.getName().equals("isValid");
					}
					if (type == int.class)
					{
						return 0;
					}
					return null;
				});
		attachInterface(projection, "android.media.projection.IMediaProjection");
	}

	// the Intent that the consent dialog returns with RESULT_OK
	public Intent resultIntent()
	{
		Bundle extras = new Bundle();
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this);
		return new Intent().putExtras(extras);
	}

	// the system ends the capture
	public void revoke() throws Exception
	{
		callback.onStop();
	}
}
