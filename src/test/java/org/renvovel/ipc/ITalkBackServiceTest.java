/*
 * Robolectric tests for how the ITalkBackService stub and its proxy talk over a binder. Service
 * counts each action call in its fields, so a test can see which method a transaction reached.
 * RemoteService makes asInterface build a proxy, but calls still run in this process, so the
 * counts can be checked right after. Tests cover wrapping, the transaction for each action, the
 * descriptor answer, and how errors return to the caller.
 */
package org.renvovel.ipc;

import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITalkBackServiceTest {

    /**
     * Must match the interface token the stub reports; answersItsDescriptor compares the reply
     * string with it.
     */
    static final String DESCRIPTOR = "org.eagle.accessibilitywrapper.ITalkBackService";

    /** A caller's service, as the README shows it. */
    static class Service extends ITalkBackService.TalkBackServiceStub {
        /**
         * Incremented once per call, so a zero proves a transaction did not reach that method.
         */
        int first, second;
        RuntimeException failure;

        @Override public void performFirstAction() {
            first++;
            // Counting happens before the throw, so a failing call still shows it reached the
            // method.
            if (failure != null) throw failure;
        }

        @Override public void performSecondAction() { second++; }

        /**
         * Returning this makes the stub act as its own binder, which asInterface and the proxy
         * test rely on.
         */
        @Override public IBinder asBinder() { return this; }
    }

    /** Seen from another process: its binder holds no local interface. */
    static class RemoteService extends Service {
        /**
         * With no local interface, asInterface must wrap the binder in a proxy instead of
         * returning it.
         */
        @Override public IInterface queryLocalInterface(String descriptor) { return null; }
    }

    @Test
    public void asInterfaceWrapsOnlyBindersFromAnotherProcess() throws Exception {
        assertNull(ITalkBackService.TalkBackServiceStub.asInterface(null));

        Service local = new Service();
        ITalkBackService inProcess = ITalkBackService.TalkBackServiceStub.asInterface(local);
        assertSame(local, inProcess);
        inProcess.performFirstAction();
        assertEquals(1, local.first);

        RemoteService remote = new RemoteService();
        ITalkBackService proxy = ITalkBackService.TalkBackServiceStub.asInterface(remote);
        assertNotSame(remote, proxy);
        // The proxy is a separate object, but it reports the remote binder it wraps.
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void firstActionCrossesTheBinder() throws Exception {
        RemoteService remote = new RemoteService();
        ITalkBackService.TalkBackServiceStub.asInterface(remote).performFirstAction();
        assertEquals(1, remote.first);
        // Checking that second stays zero shows the proxy sent the first action's code, not the
        // second's.
        assertEquals(0, remote.second);
    }

    @Test
    public void secondActionCrossesTheBinder() throws Exception {
        RemoteService remote = new RemoteService();
        ITalkBackService.TalkBackServiceStub.asInterface(remote).performSecondAction();
        assertEquals(0, remote.first);
        assertEquals(1, remote.second);
    }

    @Test
    public void answersItsDescriptor() throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // Expects true, with the descriptor written as the first string of the reply.
        assertTrue(new Service().transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
    }

    @Test
    public void errorsReachTheCaller() throws Exception {
        RemoteService remote = new RemoteService();
        // The exception must pass through the reply parcel and be thrown again by the proxy with
        // the same type and message.
        remote.failure = new IllegalStateException("action failed");
        try {
            ITalkBackService.TalkBackServiceStub.asInterface(remote).performFirstAction();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("action failed", e.getMessage());
        }

        Service service = new Service();
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // With a foreign token, the test expects a SecurityException in the reply and no call to
        // the action.
        data.writeInterfaceToken("other.Interface");
        service.transact(1, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        assertEquals(0, service.first);

        // An unknown code like 99 must return false.
        assertFalse(service.transact(99, Parcel.obtain(), Parcel.obtain(), 0));
    }
}
