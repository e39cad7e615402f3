/*
 * Defines a hand-written binder interface for running commands in another process. Callers turn an
 * IBinder into an IShizukuCommand with Stub.asInterface, which returns the local object when it
 * lives in the same process and otherwise a Proxy that packs each call into a Parcel. On the
 * receiving side Stub.onTransact checks the interface token, unpacks the arguments, calls the
 * concrete exec, run or destroy and writes the result back. Proxy and Stub must agree on the
 * descriptor, the transaction codes and the order of values in each Parcel.
 */
package com.zalridex.whalepet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Minimal AIDL-compatible interface for Shizuku UserService IPC.
 */
public interface IShizukuCommand extends IInterface {

    /**
     * Proxy writes this as the interface token and Stub checks it with enforceInterface, so both
     * ends must use the same string.
     */
    static final String DESCRIPTOR = "com.zalridex.whalepet.IShizukuCommand";

    int exec(String[] cmd) throws RemoteException;
    String run(String[] cmd) throws RemoteException;
    void destroy() throws RemoteException;

    // ── Stub ───────────────────────────────────────────────────────
    public static abstract class Stub extends Binder implements IShizukuCommand {

        /**
         * All three codes fall between FIRST_CALL_TRANSACTION (1) and LAST_CALL_TRANSACTION
         * (16777215), so onTransact checks the token for each of them.
         */
        static final int TRANSACTION_destroy = 16777115;
        static final int TRANSACTION_exec    = 2;
        static final int TRANSACTION_run     = 3;

        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * A null binder gives null; a binder from the same process returns its own object, so
         * calls skip parceling.
         */
        public static IShizukuCommand asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IShizukuCommand) return (IShizukuCommand) iin;
            return new Proxy(obj);
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION lies outside this range, so it is answered with the descriptor
            // without a token check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_exec: {
                    // Reads in the same order the Proxy writes: the token, then the string array.
                    String[] cmd = data.createStringArray();
                    int res = this.exec(cmd);
                    // Writing the no-exception marker before the result lets the Proxy's
                    // readException succeed and then read the int.
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }

                case TRANSACTION_run: {
                    String[] cmd = data.createStringArray();
                    String out = this.run(cmd);
                    reply.writeNoException();
                    reply.writeString(out);
                    return true;
                }

                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override public IBinder asBinder() { return this; }

        // ── Proxy (client side) ────────────────────────────────────
        private static class Proxy implements IShizukuCommand {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override public int exec(String[] cmd) throws RemoteException {
                // Both Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(cmd);
                    // Flags of 0 make a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_exec, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public String run(String[] cmd) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(cmd);
                    mRemote.transact(TRANSACTION_run, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }

    // ── Default (no-op) ──
    class Default implements IShizukuCommand {
        /**
         * Returns fixed values and has no binder, so it cannot cross a process boundary.
         */
        @Override public int    exec(String[] cmd)     throws RemoteException { return 0; }
        @Override public String run(String[] cmd)      throws RemoteException { return null; }
        @Override public void   destroy()              throws RemoteException { }
        @Override public IBinder asBinder()            { return null; }
    }
}
