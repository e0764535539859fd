package tasks;

// Stands in for GMS Tasks' OnCanceledListener (named after the task it was added to).
public interface CancelListener {

    void onCancel(ApiResult operation);

}
