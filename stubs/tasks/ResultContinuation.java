package tasks;

// Stands in for GMS Tasks' SuccessContinuation: the task that follows a successful value.
public interface ResultContinuation {

    ApiResult toTaskResult(Object value);

}
