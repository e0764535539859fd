package inject;

// Stands in for javax.inject's Provider (renamed by the app build): hands out a value on request.
public interface Supplier {

    Object get();

}
