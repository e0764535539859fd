package coroutines;

// Stands in for kotlin's Continuation: where a suspended call's result is handed back.
public interface ContinuationContext {

    void resumeWith(Object result);

}
