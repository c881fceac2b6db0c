// Stand-in for the ads SDK's flag registry: a flag reads as its default value, as nothing here
// overrides flags.
package flags;

import com.google.android.gms.internal.ads.Ff;

public final class FlagRegistry {
    private static final FlagRegistry instance = new FlagRegistry();

    public static FlagRegistry instance() {
        return instance;
    }

    public Object a(Ff flag) {
        return flag.defaultValue;
    }
}
