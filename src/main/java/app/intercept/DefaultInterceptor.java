package app.intercept;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.internal.connection.ConnectInterceptor;

public final class DefaultInterceptor implements Interceptor {
    public static final DefaultInterceptor INSTANCE = new DefaultInterceptor();

    private DefaultInterceptor() {}

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Connects this call and continues the chain with that connection, passing the original
        // request onward. OkHttp's ConnectInterceptor does exactly that (the copy with defaults it
        // uses is a Kotlin synthetic method, which Java cannot call).
        return ConnectInterceptor.INSTANCE.intercept(chain);
    }
}
