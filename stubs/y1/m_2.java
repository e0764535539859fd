package y1;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Stands in for Firebase's LazySet (renamed by the app build): a the providers queued until the
// values b are first read.
public final class m_2 {

    public final Set a = ConcurrentHashMap.newKeySet();
    public volatile Set b;

}
