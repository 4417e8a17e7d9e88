/*
 * Remote call that the API framework runs to issue a register request once the service client is
 * available. accept casts its two arguments to the service client and the task completion source,
 * fetches the service, and sends the stored parameters together with a RegisterResponseCallback
 * that will later complete the task.
 */
package u2f;

import android.os.RemoteException;

import apicall.RemoteCall;

import com.google.android.gms.fido.u2f.api.common.RegisterRequestParams;

import tasks.TaskCompletionSource;

import u2fservice.U2fService;
import u2fservice.U2fServiceClient;

/**
 * Remote call for a Fido U2F register operation.
 */
public final class RegisterOperation
        implements RemoteCall {

    public final FidoU2fClient client;
    public final RegisterRequestParams params;

    public RegisterOperation(FidoU2fClient client, RegisterRequestParams params) {
        this.client = client;
        this.params = params;
    }

    /**
     * Argument order matters: the first must be a U2fServiceClient and the second the task's
     * completion source, otherwise the casts throw ClassCastException.
     */
    @Override
    public final void accept(Object element,
                             Object element2)
            throws RemoteException {
        U2fServiceClient client =
                (U2fServiceClient) element;
        TaskCompletionSource<U2fPendingResult> completer =
                (TaskCompletionSource<U2fPendingResult>) element2;
        U2fService service =
                (U2fService) client.getService();
        RegisterResponseCallback
                callback = new RegisterResponseCallback(this.client, completer);
        service.register(callback, params);
    }
}
