/*
 * Checks library-level classes by their observable results. FlagBinderParcel and DualBinderParcel
 * are read from a hand-written safe parcel through their CREATOR and written back the same way. A
 * TabSession, built by reflection around a recording service, is checked for what it passes on.
 * Two bundle writers are checked for the keys they leave. handWritten and emptyParcel build the
 * input with SafeParcelWriter and rewind it. again round-trips any Parcelable through a new
 * parcel. RecordingService keeps whatever the session hands it, so assertions can read the
 * message, the extras and the launch form used.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.O00;
import com.google.android.gms.internal.ads.o00;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

import app.parcel.DualBinderParcel;
import app.parcel.FlagBinderParcel;
import customtabs.TabSession;
import tabs.TabsCallback;
import tabs.TabsService;

/** The library internals whose result their own code computes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryInternalsTest {
    /**
     * The extras key the session id is expected under. It is asserted present in the bundle the
     * service receives and absent from the caller's own bundle.
     */
    private static final String SESSION_KEY = "android.support.customtabs.extra.SESSION_ID";

    /** A safe parcel written by hand: fields out of order, with an unknown field 9 between them. */
    private static Parcel handWritten(boolean flag, int[] ids, IBinder[] binders) {
        Parcel p = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(p);
        // Binders are written from the highest index down: with ids {2, 3} field 3 comes first. A
        // reader that assumed field order would misplace them.
        for (int i = ids.length - 1; i >= 0; i--) {
            SafeParcelWriter.writeIBinder(p, ids[i], binders[i], false);
        }
        // An unknown field 9 and the boolean field 1 come after the binders, so the reader must
        // look fields up by id and skip ids it does not know.
        SafeParcelWriter.writeString(p, 9, "from a newer writer", false);
        SafeParcelWriter.writeBoolean(p, 1, flag);
        // finishObjectHeader fills in the object's size recorded at beginObjectHeader, which tells
        // the reader where the object ends.
        SafeParcelWriter.finishObjectHeader(p, header);
        // Rewinding to 0 is needed before reading; otherwise createFromParcel would start past the
        // written data.
        p.setDataPosition(0);
        return p;
    }

    private static Parcel emptyParcel() {
        Parcel p = Parcel.obtain();
        // A header with no fields forces every field to its default when read.
        SafeParcelWriter.finishObjectHeader(p, SafeParcelWriter.beginObjectHeader(p));
        p.setDataPosition(0);
        return p;
    }

    private static <T> T again(T value, android.os.Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        ((android.os.Parcelable) value).writeToParcel(p, 0);
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    @Test
    public void flagBinderParcelComesBackThroughCreator() {
        IBinder binder = new Binder();
        FlagBinderParcel read = FlagBinderParcel.CREATOR.createFromParcel(
                handWritten(true, new int[] {2}, new IBinder[] {binder}));
        FlagBinderParcel back = again(read, FlagBinderParcel.CREATOR);
        // Checking both the first read and the round trip shows that the flag and binder survive
        // writing as well as reading.
        for (FlagBinderParcel p : Arrays.asList(read, back)) {
            assertTrue(p.isEnabled());
            assertSame(binder, p.getBinderInterface().asBinder());
        }
        // Starting from an empty parcel and round-tripping it, the flag stays false and the binder
        // interface stays null.
        FlagBinderParcel absent = again(FlagBinderParcel.CREATOR.createFromParcel(emptyParcel()),
                FlagBinderParcel.CREATOR);
        assertFalse(absent.isEnabled());
        assertNull(absent.getBinderInterface());
    }

    @Test
    public void dualBinderParcelKeepsBridgeInField2AndBinderInField3() {
        IBinder bridge = new Binder();
        IBinder binder = new Binder();
        DualBinderParcel read = DualBinderParcel.CREATOR.createFromParcel(
                handWritten(true, new int[] {2, 3}, new IBinder[] {bridge, binder}));
        DualBinderParcel back = again(read, DualBinderParcel.CREATOR);
        for (DualBinderParcel p : Arrays.asList(read, back)) {
            assertTrue(p.isEnabled());
            assertSame(bridge, p.getBridge().asBinder());
            assertSame(binder, p.getBinderInterface().asBinder());
        }
        DualBinderParcel absent = again(DualBinderParcel.CREATOR.createFromParcel(emptyParcel()),
                DualBinderParcel.CREATOR);
        assertFalse(absent.isEnabled());
        assertNull(absent.getBridge());
        assertNull(absent.getBinderInterface());
    }

    /** The browser's service as a host app would serve it: records what it is handed. */
    private static class RecordingService implements TabsService {
        /**
         * extras and message hold the last values received, form records which launch method ran,
         * and fail makes postMessage throw.
         */
        Bundle extras;
        String message;
        String form;
        boolean fail;

        @Override
        public boolean mayLaunchUrl(TabsCallback callback, Uri url) {
            form = "plain";
            return true;
        }

        @Override
        public boolean mayLaunchUrlWithExtras(TabsCallback callback, Uri url, Bundle extras) {
            form = "extras";
            this.extras = extras;
            return true;
        }

        @Override
        public int postMessage(TabsCallback callback, String message, Bundle extras)
                throws RemoteException {
            if (fail) {
                throw new RemoteException("browser gone");
            }
            this.message = message;
            this.extras = extras;
            // A distinctive return value, so the test can see that sendMessage passes the
            // service's result through.
            return 7;
        }

        @Override
        public IBinder asBinder() {
            // The service is called in-process, so no binder is provided.
            return null;
        }
    }

    private static TabSession session(TabsService service, PendingIntent id) throws Exception {
        // The constructor is not public, so it is looked up by its four parameter types and opened
        // with setAccessible before use.
        Constructor<TabSession> c = TabSession.class.getDeclaredConstructor(TabsService.class,
                TabsCallback.class, ComponentName.class, PendingIntent.class);
        c.setAccessible(true);
        // TabsCallback is implemented by a lambda returning a new Binder.
        TabsCallback callback = () -> new Binder();
        return c.newInstance(service, callback, new ComponentName("org.browser", "Tabs"), id);
    }

    private static PendingIntent sessionId() {
        // The PendingIntent only serves as an identity that the assertions compare by equality.
        return PendingIntent.getActivity(TestSupport.app(), 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void sendMessageAddsSessionIdToACopyAndReportsRemoteFailureAsMinus2() throws Exception {
        RecordingService service = new RecordingService();
        PendingIntent id = sessionId();
        TabSession tabs = session(service, id);
        Bundle mine = new Bundle();
        mine.putString("k", "v");
        // The service's 7 comes back. The service sees the message, the caller's k entry and the
        // session id, while the caller's bundle stays without the key, so the id goes into a copy.
        assertEquals(7, tabs.sendMessage("hello", mine));
        assertEquals("hello", service.message);
        assertEquals("v", service.extras.getString("k"));
        assertEquals(id, service.extras.getParcelable(SESSION_KEY));
        assertFalse(mine.containsKey(SESSION_KEY));

        service.fail = true;
        // With fail set the service throws RemoteException, and sendMessage reports -2 instead of
        // propagating it. Null extras are accepted here.
        assertEquals(-2, tabs.sendMessage("again", null));
    }

    @Test
    public void mayLaunchUrlTakesTheExtrasFormOnlyWithASessionId() throws Exception {
        RecordingService service = new RecordingService();
        PendingIntent id = sessionId();
        // With a session id the extras form is used and carries the id. With a null id the plain
        // form is called.
        assertTrue(session(service, id).mayLaunchUrl(Uri.parse("https://example.org/")));
        assertEquals("extras", service.form);
        assertEquals(id, service.extras.getParcelable(SESSION_KEY));

        assertTrue(session(service, null).mayLaunchUrl(Uri.parse("https://example.org/")));
        assertEquals("plain", service.form);
    }

    @Test
    public void bundleWritersPutAdTypesAndAdIdFlag() {
        ArrayList<String> types = new ArrayList<>(Arrays.asList("banner", "interstitial"));
        Bundle bundle = new Bundle();
        // Both writers act on the same bundle. The assertions expect the type list under ad_types
        // and the flag as the string 1 or 0 under adid_p.
        new O00(types).b(bundle);
        new o00(true).b(bundle);
        assertEquals(types, bundle.getStringArrayList("ad_types"));
        assertEquals("1", bundle.getString("adid_p"));
        // A later writer on the same bundle replaces adid_p, so the value reads 0.
        new o00(false).b(bundle);
        assertEquals("0", bundle.getString("adid_p"));
    }
}
