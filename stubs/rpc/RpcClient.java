package rpc;

import services.CallBuilder;

import tasks.ApiResult;

// Stands in for GMS GoogleApi.doRead: runs a call against the service.
public interface RpcClient {

    ApiResult execute(int method, CallBuilder.Call call);

}
