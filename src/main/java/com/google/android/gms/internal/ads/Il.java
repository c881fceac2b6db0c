/*
 * Calls a named JavaScript function asynchronously and returns a future for its result. c asks the
 * pl for a jl and registers Fl and Gl as callbacks on it. d sends the call: it registers an Hl
 * under a fresh random id, wraps that id and the serialized arguments in JSON, and passes the JSON
 * with the function name to the rl.
 */
package com.google.android.gms.internal.ads;

import java.util.UUID;

import org.json.JSONObject;

import async.PendingResult;
import debuglog.DebugLog;
import errorlog.ErrorLog;
import runtime.SdkRuntime;

public final class Il implements ul {

    private final pl c;
    private final String d;
    private final xl b;
    private final wl a;

    Il(pl engineFactory, String functionName, xl argumentSerializer,
            wl resultConverter) {
        this.c = engineFactory;
        this.d = functionName;
        this.b = argumentSerializer;
        this.a = resultConverter;
    }

    /**
     * Call JS function.
     *
     * @return Converted result is returned via a future
     */
    @Override
    public final PendingResult a(Object args) {
        return c(args);
    }

    @Override
    public final PendingResult c(Object args) {

        // The Br goes back to the caller at once; it is completed later, not inside c.
        final Br future = new Br();
        pl engineFactory = this.c;

        final jl engineRef = engineFactory.b(null);
        DebugLog.debug("callJs > getEngine: Promise created");
        engineRef.f(new Fl(this, engineRef, args, future),
                new Gl(this, future, engineRef));

        return future;
    }

    static void d(Il jsCaller, jl engineRef, rl jsWebView,
            Object args, Br future) {
        try {
            SdkRuntime.get();
            String callbackId = UUID.randomUUID().toString();

            // The random id links the reply to this Hl, which holds the engine reference and the
            // future.
            qj.o.c(callbackId, new Hl(jsCaller, engineRef, future));

            JSONObject json = new JSONObject();

            json.put("id", callbackId);

            // Wrap args json object with another JSON object that has the callbackID.
            json.put("args", jsCaller.b.c(args));

            jsWebView.v0(jsCaller.d, json);
        } catch (Exception e) {
            // On any failure the future is failed and, through finally, the engine reference is
            // released even if logging throws.
            try {
                future.d(e);
                ErrorLog.error("Unable to invokeJavascript", e);
            } finally {
                engineRef.h();
            }
        }
    }

    // Exposes field a to other classes in the package.
    static wl b(Il jsCaller) {
        return jsCaller.a;
    }
}
