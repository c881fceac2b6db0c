/*
 * Wraps one client's link to a remote tabs service: the callback, the service component and an
 * optional PendingIntent session id. When present, the id is added to outgoing extras under the
 * support-library session-id key. sendMessage posts under a lock and returns -2 when the remote
 * call fails. mayLaunchUrl uses the extras variant only when a session id exists and returns false
 * on failure.
 */
package customtabs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import tabs.TabsCallback;
import tabs.TabsService;

public final class TabSession {
    private final TabsCallback callback;
    private final ComponentName component;
    private final Object lock = new Object();
    private final PendingIntent sessionId;
    private final TabsService service;

    TabSession(TabsService service, TabsCallback callback, ComponentName component, PendingIntent pendingIntent) {
        this.service = service;
        this.callback = callback;
        this.component = component;
        this.sessionId = pendingIntent;
    }

    private void attachSessionId(Bundle extras) {
        if (this.sessionId != null) {
            extras.putParcelable("android.support.customtabs.extra.SESSION_ID", this.sessionId);
        }
    }

    /**
     * Copies the caller's extras into a new bundle, so the caller's bundle is left unchanged; the
     * session id is put in afterwards and replaces any value under the same key.
     */
    private Bundle buildExtras(Bundle additionalExtras) {
        Bundle extras = new Bundle();
        if (additionalExtras != null) {
            extras.putAll(additionalExtras);
        }
        attachSessionId(extras);
        return extras;
    }

    IBinder getBinder() {
        return this.callback.asBinder();
    }

    ComponentName getComponent() {
        return this.component;
    }

    PendingIntent getSessionId() {
        return this.sessionId;
    }

    public int sendMessage(String message, Bundle messageExtras) {
        Bundle extras = buildExtras(messageExtras);
        synchronized (this.lock) {
            try {
                return this.service.postMessage(this.callback, message, extras);
            } catch (RemoteException e) {
                // remote call failed
                return -2;
            }
        }
    }

    public boolean mayLaunchUrl(Uri url) {
        try {
            if (this.sessionId != null) {
                return this.service.mayLaunchUrlWithExtras(this.callback, url, buildExtras(null));
            }
            return this.service.mayLaunchUrl(this.callback, url);
        } catch (RemoteException e) {
            return false;
        }
    }
}
