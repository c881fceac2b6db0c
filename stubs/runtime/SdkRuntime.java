// Stand-in for the ads SDK's runtime singleton.
package runtime;

public final class SdkRuntime {
    private static final SdkRuntime instance = new SdkRuntime();

    public static SdkRuntime get() {
        return instance;
    }
}
