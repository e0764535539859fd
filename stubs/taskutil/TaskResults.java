package taskutil;

import tasks.ApiResult;

// Stands in for GMS Tasks.forException.
public final class TaskResults {

    /**
     * Null error gives success here; GMS throws.
     */
    public static ApiResult failed(Exception error) {
        ApiResult result = new ApiResult();
        result.complete(null, error);
        return result;
    }

}
