/*
 * Defines a Binder IPC contract with two calls that take no arguments and return nothing, plus the
 * stub and proxy that carry them between processes. Callers get an implementation from
 * asInterface: the stub itself when it lives in the same process, otherwise a proxy. The proxy
 * writes the interface token, sends transaction code 1 or 2, and rethrows any exception the remote
 * side reports. The stub's onTransact checks the token and runs the matching method, so both sides
 * must share the same descriptor and codes.
 */
package org.renvovel.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITalkBackService extends IInterface {

    void performFirstAction() throws RemoteException;

    void performSecondAction() throws RemoteException;

    /**
     * Services extend this stub and implement both actions, which then run when matching
     * transactions arrive.
     */
    abstract class TalkBackServiceStub extends Binder implements ITalkBackService {

        public TalkBackServiceStub() {
            // Lets queryLocalInterface, and so asInterface, hand back this stub in its own process.
            attachInterface(this, "org.eagle.accessibilitywrapper.ITalkBackService");
        }

        public static ITalkBackService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("org.eagle.accessibilitywrapper.ITalkBackService");

                // A local object skips parceling entirely; only a remote binder gets wrapped in a
                // proxy.
                return iInterface instanceof ITalkBackService?
                        (ITalkBackService) iInterface:
                        new TalkBackServiceProxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws SecurityException when the caller's token differs from the
                    // descriptor, so the action never runs for a mismatched interface.
                    data.enforceInterface("org.eagle.accessibilitywrapper.ITalkBackService");
                    performFirstAction();
                    // The proxy's readException expects this header at the start of the reply.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("org.eagle.accessibilitywrapper.ITalkBackService");
                    performSecondAction();
                    reply.writeNoException();
                    return true;
                // Report the interface descriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("org.eagle.accessibilitywrapper.ITalkBackService");
                    return true;
                default:
                    // System codes and unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flag);
            }
        }

        private static class TalkBackServiceProxy implements ITalkBackService {

            private IBinder remote;

            TalkBackServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void performFirstAction() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("org.eagle.accessibilitywrapper.ITalkBackService");
                    // Flag 0 makes the call synchronous, so this thread blocks until the stub has
                    // written the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception recorded in the reply and otherwise just consumes the
                    // header.
                    reply.readException();
                } finally {
                    // Both pooled parcels go back even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void performSecondAction() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("org.eagle.accessibilitywrapper.ITalkBackService");
                    // onTransact maps code 2 to performSecondAction.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
