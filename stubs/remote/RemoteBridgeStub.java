// Stand-in for the stub of the ads SDK's remote bridge: asInterface turns a binder into the
// RemoteBridge interface.
package remote;

import android.os.IBinder;

public final class RemoteBridgeStub {
    public static RemoteBridge asInterface(final IBinder binder) {
        return new RemoteBridge() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
