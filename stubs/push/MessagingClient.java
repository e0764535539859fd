package push;

import rpc.RpcClient;

// Stands in for the GMS cloud messaging client (renamed by the app build).
public interface MessagingClient extends RpcClient {
}
