/*
 * Binder wiring for a callback interface that declares no calls, so a client can hand the service
 * an object it keeps as a binder. Stub registers itself under the descriptor; asInterface returns
 * null for a null binder, the Stub itself when it lives in this process, and otherwise a Proxy
 * that only keeps the remote binder for asBinder.
 */
package com.dorlera.skyweather.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback interface a client hands to the remote service; it has no calls of its own.
 */
public interface IRemoteServiceCallback extends IInterface
{
	public static abstract class Stub extends Binder implements IRemoteServiceCallback
	{
		private static final String DESCRIPTOR = "com.dorlera.skyweather.service.IRemoteServiceCallback";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteServiceCallback asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteServiceCallback)
			{
				return (IRemoteServiceCallback) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		private static class Proxy implements IRemoteServiceCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}
		}
	}
}
