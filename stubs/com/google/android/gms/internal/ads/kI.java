// Stand-in for the ads SDK's internal kI: a message as lI hands it to its listeners.
package com.google.android.gms.internal.ads;

public final class kI {
    public final String message;

    kI(String message) {
        this.message = message;
    }
}
