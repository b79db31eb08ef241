/*
 * Binder plumbing for a five-call interface between a client and the service running the weather
 * handler. In the serving process a Stub subclass implements the calls, and onTransact turns each
 * transaction code back into a method call; a client gets a Proxy from asInterface that writes the
 * same codes and arguments into a Parcel. Both sides must agree on the descriptor and the code
 * order, and the int calls reply with an exception marker followed by the value.
 */
package com.dorlera.skyweather.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls a client makes on the weather service's handler.
 */
public interface IPlaybackService extends IInterface
{
	public int sendMsgData(String msgData) throws RemoteException;

	public int getState() throws RemoteException;

	public int isHandlerLive() throws RemoteException;

	public void createHandler() throws RemoteException;

	public void formatData() throws RemoteException;

	public static abstract class Stub extends Binder implements IPlaybackService
	{
		/**
		 * Token Proxy writes before every call and onTransact checks; a mismatch makes
		 * enforceInterface throw.
		 */
		private static final String DESCRIPTOR = "com.dorlera.skyweather.service.IPlaybackService";

		public Stub()
		{
			// Registers this object so queryLocalInterface on it returns the object itself.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPlaybackService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the caller gets the Stub directly and skips the Parcel round
			// trip.
			if (iin != null && iin instanceof IPlaybackService)
			{
				return (IPlaybackService) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Codes follow declaration order; renumbering one side without the other routes calls to
		 * the wrong method.
		 */
		static final int TRANSACTION_sendMsgData = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isHandlerLive = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_createHandler = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_formatData = (IBinder.FIRST_CALL_TRANSACTION + 4);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			int _result = 0;
			switch (code)
			{
				// Answers the framework's descriptor query with the token alone, no exception
				// marker.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_sendMsgData:
					data.enforceInterface(DESCRIPTOR);
					_result = this.sendMsgData(data.readString());
					break;
				case TRANSACTION_getState:
					data.enforceInterface(DESCRIPTOR);
					_result = this.getState();
					break;
				case TRANSACTION_isHandlerLive:
					data.enforceInterface(DESCRIPTOR);
					_result = this.isHandlerLive();
					break;
				// Void calls reply with only the no-exception marker, so Proxy must not read an
				// int for them.
				case TRANSACTION_createHandler:
					data.enforceInterface(DESCRIPTOR);
					this.createHandler();
					reply.writeNoException();
					return true;
				case TRANSACTION_formatData:
					data.enforceInterface(DESCRIPTOR);
					this.formatData();
					reply.writeNoException();
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
			// Shared reply for the three int calls: marker first, then the value, the order
			// Proxy.call reads them in.
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		private static class Proxy implements IPlaybackService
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

			/**
			 * Sends one transaction; result true returns the int reply, false returns 0. arg is
			 * written only for sendMsgData and ignored for other codes.
			 */
			private int call(int code, String arg, boolean result) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					if (code == Stub.TRANSACTION_sendMsgData)
						_data.writeString(arg);
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows here any exception the remote side reported in place of a result.
					_reply.readException();
					return result ? _reply.readInt() : 0;
				}
				finally
				{
					// Both parcels are recycled even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public int sendMsgData(String msgData) throws RemoteException
			{
				return call(Stub.TRANSACTION_sendMsgData, msgData, true);
			}

			public int getState() throws RemoteException
			{
				return call(Stub.TRANSACTION_getState, null, true);
			}

			public int isHandlerLive() throws RemoteException
			{
				return call(Stub.TRANSACTION_isHandlerLive, null, true);
			}

			public void createHandler() throws RemoteException
			{
				call(Stub.TRANSACTION_createHandler, null, false);
			}

			public void formatData() throws RemoteException
			{
				call(Stub.TRANSACTION_formatData, null, false);
			}
		}
	}
}
