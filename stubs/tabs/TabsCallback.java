// Stand-in for the browser's custom-tabs callback AIDL interface (served by the browser, a host app).
package tabs;

import android.os.IInterface;

public interface TabsCallback extends IInterface {
}
