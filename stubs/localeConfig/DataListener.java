package localeConfig;

// Stands in for GMS Tasks' OnSuccessListener: called with a task's result when it succeeds.
public interface DataListener {

    void onResult(Object result);

}
