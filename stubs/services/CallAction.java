package services;

import rpc.RpcClient;

// Stands in for the body of a GMS API call (renamed by the app build): what is sent, by whom.
public final class CallAction {

    public final RpcClient client;
    public final Object request;
    public final int kind;
    public final boolean flag;

    public CallAction(RpcClient client, Object request, int kind, boolean flag) {
        this.client = client;
        this.request = request;
        this.kind = kind;
        this.flag = flag;
    }

}
