// Stand-in for the browser's custom-tabs service AIDL interface (served by the browser, a host app).
package tabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface TabsService extends IInterface {
    boolean mayLaunchUrl(TabsCallback callback, Uri url) throws RemoteException;

    boolean mayLaunchUrlWithExtras(TabsCallback callback, Uri url, Bundle extras)
            throws RemoteException;

    int postMessage(TabsCallback callback, String message, Bundle extras) throws RemoteException;
}
