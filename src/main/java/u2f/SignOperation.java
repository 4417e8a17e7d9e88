/*
 * Remote call that the API framework runs to issue a sign request once the service client is
 * available. accept casts the first argument to the service client and the second to the
 * completion source, then sends the stored parameters with a SignResponseCallback bound to that
 * completion source.
 */
package u2f;

import android.os.RemoteException;

import apicall.RemoteCall;

import com.google.android.gms.fido.u2f.api.common.SignRequestParams;

import tasks.TaskCompletionSource;

import u2fservice.U2fService;
import u2fservice.U2fServiceClient;

/**
 * Remote call for a Fido U2F sign operation.
 */
public final class SignOperation
        implements RemoteCall {

    public final FidoU2fClient client;
    public final SignRequestParams params;

    public SignOperation(FidoU2fClient client, SignRequestParams params) {
        this.client = client;
        this.params = params;
    }

    /**
     * The casts assume the framework passes the service client first and the completion source
     * second, and any other types throw ClassCastException.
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
        SignResponseCallback callback =  new SignResponseCallback(this.client, completer);
        service.sign(callback, params);
    }
}
