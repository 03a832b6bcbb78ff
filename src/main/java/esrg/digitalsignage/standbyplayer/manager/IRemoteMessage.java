/*
 * Binder IPC interface that gets and sets one string message across processes, built in the AIDL
 * stub and proxy pattern. A service subclasses Stub and implements the two methods, and onTransact
 * unpacks each incoming parcel by its transaction code and writes the reply. asInterface gives a
 * caller either the local Stub object, when the binder lives in the same process, or a Proxy that
 * packs the arguments into parcels and calls transact. Both sides must agree on the descriptor and
 * the transaction codes.
 */
package esrg.digitalsignage.standbyplayer.manager;

public interface IRemoteMessage extends android.os.IInterface {
  String getMessage() throws android.os.RemoteException;

  void setMessage(String message) throws android.os.RemoteException;

     static abstract class Stub extends android.os.Binder implements IRemoteMessage {

        /**
         * Written as the interface token by the proxy and checked by enforceInterface on receipt;
         * a mismatch makes the call fail.
         */
        private static final java.lang.String DESCRIPTOR = "esrg.digitalsignage.standbyplayer.manager.IRemoteMessage";

        public Stub()
        {
            // Registers this object so that queryLocalInterface with the same descriptor returns
            // it inside this process.
            this.attachInterface(this, DESCRIPTOR);
        }


        public static IRemoteMessage asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder is returned directly, so its calls skip parceling.
            if (((iin != null) && (iin instanceof IRemoteMessage))) {
                return ((IRemoteMessage) iin);
            }
            return new IRemoteMessage.Stub.Proxy(obj);
        }


        @Override
        public android.os.IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the standard Binder query for the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Arguments are read in the same order the proxy wrote them.
                    _arg0 = data.readString();
                    this.setMessage(_arg0);
                    // The no-exception marker goes first because the proxy calls readException
                    // before it reads any result.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getMessage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }

        }
        /**
         * Codes begin at FIRST_CALL_TRANSACTION so they stay clear of the system-reserved codes;
         * Stub and Proxy share these constants.
         */
        static final int TRANSACTION_setMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION+1);

        private static class Proxy implements IRemoteMessage
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void setMessage(String message) throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in the finally block, even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // A flags value of 0 makes this a blocking call that waits for the reply
                    // parcel.
                    mRemote.transact(Stub.TRANSACTION_setMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public String getMessage() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMessage, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result string is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
