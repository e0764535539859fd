package tasks;

// Stands in for GMS Tasks' TaskCompletionSource: completes its task (result) once.
public final class ResultSource {

    public final ApiResult result = new ApiResult();

    public void setResult(Object value) {
        if (!result.complete(value, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(Object value) {
        return result.complete(value, null);
    }

    /**
     * A null error completes as success here; GMS Tasks throws.
     */
    public void setException(Exception error) {
        if (!result.complete(null, error)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

}
