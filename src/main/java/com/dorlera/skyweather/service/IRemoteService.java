package com.dorlera.skyweather.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Example of defining an interface for calling on to a remote service (running
 * in a different process).
 */
public interface IRemoteService extends IInterface
{
	/**
	 * Often you want to allow a service to call back to its clients. This shows
	 * how to do so, by registering a callback interface with the service.
	 */
	public boolean registerCallback(IRemoteServiceCallback cb)
			throws RemoteException;

	/**
	 * Remove a previously registered callback interface.
	 */
	public boolean unregisterCallback(IRemoteServiceCallback cb)
			throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IRemoteService
	{
		/**
		 * Both sides must use this exact string: it is the interface token checked on every call
		 * and the key for the local lookup.
		 */
		private static final String DESCRIPTOR = "com.dorlera.skyweather.service.IRemoteService";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IRemoteService interface, generating a
		 * proxy if needed.
		 */
		public static IRemoteService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// A binder from the same process returns the stub itself, so calls skip parceling;
			// only a remote binder gets a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteService)
			{
				return (IRemoteService) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Codes are positional from FIRST_CALL_TRANSACTION; reordering or inserting methods shifts
		 * them and breaks clients built against the old numbering.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback:
				{
					// Rejects a parcel whose token is not DESCRIPTOR before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					IRemoteServiceCallback _arg0;
					_arg0 = IRemoteServiceCallback.Stub.asInterface(data
							.readStrongBinder());
					boolean _result = this.registerCallback(_arg0);
					// Must come before the result so the proxy's readException finds the status
					// header first.
					reply.writeNoException();
					reply.writeInt((_result ? 1 : 0));
					return true;
				}
				case TRANSACTION_unregisterCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					IRemoteServiceCallback _arg0;
					_arg0 = IRemoteServiceCallback.Stub.asInterface(data
							.readStrongBinder());
					boolean _result = this.unregisterCallback(_arg0);
					reply.writeNoException();
					reply.writeInt((_result ? 1 : 0));
					return true;
				}
			}
			// Unknown codes fall back to Binder, which reports them as not handled.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteService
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

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			/**
			 * Often you want to allow a service to call back to its clients.
			 * This shows how to do so, by registering a callback interface with
			 * the service.
			 */
			public boolean registerCallback(IRemoteServiceCallback cb)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					// Write order must match the read order in onTransact: token, then callback
					// binder.
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder; the stub then hands null to the
					// implementation.
					_data.writeStrongBinder((cb != null ? cb.asBinder() : null));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					// Rethrows an exception the service reported, before the boolean is read.
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					// Runs on every path, including a failed transact, so pooled parcels are
					// always returned.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Remove a previously registered callback interface.
			 */
			public boolean unregisterCallback(IRemoteServiceCallback cb)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((cb != null ? cb.asBinder() : null));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback,
							_data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
