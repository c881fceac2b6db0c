/*
 * Abstract base for callback stubs, passing null and 0 to BaseStub.
 */
package customtabs.callback;

import base.BaseStub;

public abstract class CallbackStub extends BaseStub {
    protected CallbackStub() {
        super(null, 0);
    }
}
