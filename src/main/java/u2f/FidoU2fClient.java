/*
 * Client for registration and signing requests, built on the platform's API client base. Each
 * request method wraps a RegisterOperation or SignOperation in a TaskApiCall with its own method
 * key and passes it to V. V returns a Task that completes with a U2fPendingResult when the service
 * replies. Both constructors bind to the same static API, which is built from U2fClientBuilder and
 * CLIENT_KEY.
 */
package u2f;

import android.app.Activity;
import android.content.Context;

import annotation.NonNull;

import apicall.ApiExceptionMapper;
import apicall.TaskApiCall;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.fido.u2f.api.common.RegisterRequestParams;
import com.google.android.gms.fido.u2f.api.common.SignRequestParams;

import tasks.Task;

import u2fservice.U2fClientBuilder;

/**
 * Entry point for the Fido U2F API.
 */
@Deprecated
public class FidoU2fClient
        extends GoogleApi<Api.ApiOptions.NoOptions> {

    public static final Api.ClientKey
            CLIENT_KEY =
            new Api.ClientKey<>();

    /**
     * Static fields are initialised in declaration order, so CLIENT_KEY must stay above this line;
     * otherwise null would be passed into the Api constructor.
     */
    public static final Api
            API =
            new Api<>(
                    "Fido.U2F_API",
                    new U2fClientBuilder(),
                    CLIENT_KEY);

    public FidoU2fClient(@NonNull Activity activity) {
        super(activity, API, Api.ApiOptions.NO_OPTIONS, new ApiExceptionMapper());
    }

    public FidoU2fClient(@NonNull Context context) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, new ApiExceptionMapper());
    }

    /**
     * Starts an asynchronous registration request.
     */
    @NonNull
    public Task<U2fPendingResult> register(
            @NonNull
            RegisterRequestParams registerRequestParams) {
        // Register uses key 5424 and sign uses 5425, so the two request types stay distinguishable
        // to the call framework.
        return V(TaskApiCall.builder().setMethodKey(5424).run(
                new RegisterOperation(this, registerRequestParams)).build());
    }

    /**
     * Starts an asynchronous sign request.
     */
    @NonNull
    public Task<U2fPendingResult> sign(
            @NonNull
            SignRequestParams signRequestParams) {
        return V(TaskApiCall.builder().setMethodKey(5425).run(
                new SignOperation(this, signRequestParams)).build());
    }
}
