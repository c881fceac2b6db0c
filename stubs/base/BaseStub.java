// Stand-in for the base of AIDL stubs: a Binder under an interface descriptor.
package base;

import android.os.Binder;

public abstract class BaseStub extends Binder {
    protected BaseStub(String descriptor, int flags) {
        super(descriptor);
    }
}
