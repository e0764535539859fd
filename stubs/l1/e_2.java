package l1;

import android.content.Context;

import java.io.IOException;

import push.MessagingClient;

import services.CallBuilder;

import taskutil.TaskResults;

import tasks.ApiResult;

// Stands in for the GMS cloud messaging client (renamed by the app build). Google Play services is
// not on this device, so every call fails as the client does without it.
public final class e_2 implements MessagingClient {

    public static final x0.k_2 l = new x0.k_2("CloudMessaging.API");

    public final Context context;

    public e_2(Context context, x0.k_2 api, api.ScopeSet options, z0.h_2 settings) {
        this.context = context;
    }

    @Override
    public ApiResult execute(int method, CallBuilder.Call call) {
        return TaskResults.failed(new IOException("SERVICE_NOT_AVAILABLE"));
    }

}
