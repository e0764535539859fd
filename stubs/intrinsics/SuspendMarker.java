package intrinsics;

// Stands in for kotlin's COROUTINE_SUSPENDED marker: a suspend call returns it when it will resume
// later.
public final class SuspendMarker {

    public static final Object COROUTINE_SUSPENDED = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();

}
