package guard;

// Stands in for datatransport's SynchronizationException (renamed by the app build): the store's
// lock could not be had in time.
public final class RetryException extends RuntimeException {

    public RetryException(String message) {
        super(message);
    }

}
