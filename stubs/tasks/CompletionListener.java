package tasks;

// Stands in for GMS Tasks' OnCompleteListener.
public interface CompletionListener {

    void handleTokenResult(ApiResult result);

}
