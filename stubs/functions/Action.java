package functions;

// Stands in for kotlin's Function0: a callback with no argument.
public interface Action {

    Object invoke();

}
