package app.intercept;

import chain.RealChain;

import http.Interceptor;
import http.Response;

public final class DefaultInterceptor implements Interceptor {
    public static final DefaultInterceptor INSTANCE = new DefaultInterceptor();

    private DefaultInterceptor() {}

    @Override
    public Response intercept(Interceptor.Chain chain)  {
        RealChain realChain = (RealChain) chain;
        // Connects this call and continues the chain with that connection, passing the original
        // request onward.
        return RealChain.copyDefault(realChain, 0, realChain.call().connect(realChain), null, 0, 0, 0, 61, null).proceed(realChain.request());
    }
}
