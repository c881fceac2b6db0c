// Stand-in for the ads SDK's remote bridge binder interface.
package remote;

import android.os.IInterface;

public interface RemoteBridge extends IInterface {
}
