package y1;

import inject.Supplier;

import java.util.Set;

// Stands in for Firebase's ComponentContainer (renamed by the app build): a instance by class, b by
// key, c and e its provider, d the set of a set key, f the provider of that set.
public interface ComponentContainer {

    Object a(Class type);

    Object b(p_2 key);

    Supplier c(p_2 key);

    Set d(p_2 key);

    Supplier e(Class type);

    Supplier f(p_2 key);

}
