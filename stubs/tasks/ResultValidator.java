package tasks;

// Stands in for GMS Tasks' Continuation: the next step, given the completed task.
public interface ResultValidator {

    Object handleResult(ApiResult result) throws Exception;

}
