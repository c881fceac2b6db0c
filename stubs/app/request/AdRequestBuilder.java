// Stand-in for the ads SDK's request builder: holds the request data as a Bundle.
package app.request;

import android.os.Bundle;

public final class AdRequestBuilder {
    private final Bundle requestData = new Bundle();

    public Bundle getRequestData() {
        return requestData;
    }
}
