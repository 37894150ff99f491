/*
 * Defines a Binder IPC contract with four calls: a running check, an interface query, a single
 * command and a reload from a command list. Every call except the boolean check takes and returns
 * strings. A service-side object extends Stub, whose onTransact decodes an incoming Parcel by
 * transaction code, calls the matching method on itself and writes the result into the reply. A
 * client turns an IBinder into this interface through Stub.asInterface, which gives either the
 * local object itself or a Proxy that packs each call into Parcels. Stub and Proxy must agree on
 * the codes, the descriptor token and the order in which fields are written and read.
 */
package com.bravovik.xoslite_plugin.core.aidl;

public interface ProxyAIDLService extends android.os.IInterface {
    /**
     * Each Proxy call writes this string as the interface token, and onTransact checks it. It is
     * also the key for attachInterface and queryLocalInterface, so a mismatch between the two ends
     * makes every call fail the token check.
     */
    String DESCRIPTOR = "com.bravovik.xoslite_plugin.core.aidl.ProxyAIDLService";

    boolean isRunning() throws android.os.RemoteException;

    String queryInterfaces() throws android.os.RemoteException;

    String doCmd(String cmd) throws android.os.RemoteException;

    String reloadByCmdList(String cmdList) throws android.os.RemoteException;


    abstract class Stub extends android.os.Binder implements ProxyAIDLService {
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Each Proxy method sends
         * one of these codes and onTransact switches on it, so both ends must use the same
         * numbers.
         */
        static final int TRANSACTION_isRunning = 1;
        static final int TRANSACTION_queryInterfaces = 2;
        static final int TRANSACTION_doCmd = 3;
        static final int TRANSACTION_reloadByCmdList = 4;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on the same Binder
            // return it. That is how asInterface skips the Proxy for callers in this process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ProxyAIDLService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the Binder lives in this process and was attached under
            // this descriptor. A remote Binder gives null and falls through to a new Proxy, as
            // does a local object that is not a ProxyAIDLService.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ProxyAIDLService))) {
                return ((ProxyAIDLService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // The token check covers only user call codes. System codes such as
            // INTERFACE_TRANSACTION skip it, so that case can answer without a token.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // INTERFACE_TRANSACTION comes from IBinder. Replying with the descriptor lets a
                // caller ask which interface this Binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    boolean _result = this.isRunning();
                    // writeNoException must come before the result because the Proxy calls
                    // readException first. The boolean travels as an int, 1 or 0, and the Proxy
                    // treats any nonzero value as true.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_queryInterfaces: {
                    String _result = this.queryInterfaces();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_doCmd: {
                    String _arg0;
                    // The single string argument is read from the position where the Proxy wrote
                    // it, right after the token. A null cmd from the caller arrives here as null.
                    _arg0 = data.readString();
                    String _result = this.doCmd(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_reloadByCmdList: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.reloadByCmdList(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Any code not listed above goes to Binder's own onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }


        /**
         * Every method writes the token and its arguments into a fresh Parcel. It then calls
         * transact with flags 0, which blocks until the reply arrives, and reads back the
         * exception status and the result in that order.
         */
        private static class Proxy implements ProxyAIDLService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isRunning() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isRunning, _data, _reply, 0);
                    // readException rethrows an exception the remote side wrote into the reply. It
                    // must precede reading the result, mirroring writeNoException in onTransact.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Both Parcels come from the pool via obtain. They are recycled in finally, so
                    // they are returned even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String queryInterfaces() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_queryInterfaces, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String doCmd(String cmd) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    mRemote.transact(TRANSACTION_doCmd, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String reloadByCmdList(String cmdList) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmdList);
                    mRemote.transact(TRANSACTION_reloadByCmdList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

    }

    /**
     * Default does no IPC at all: asBinder gives null, isRunning gives false and each string call
     * gives null.
     */
    class Default implements ProxyAIDLService {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isRunning() throws android.os.RemoteException {
            return false;
        }

        @Override
        public String queryInterfaces() throws android.os.RemoteException {
            return null;
        }

        @Override
        public String doCmd(String cmd) throws android.os.RemoteException {
            return null;
        }

        @Override
        public String reloadByCmdList(String cmdList) throws android.os.RemoteException {
            return null;
        }
    }
}
