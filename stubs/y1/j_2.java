package y1;

// Stands in for Firebase's Subscriber (renamed by the app build): a registers an event handler.
public interface j_2 {

    void a(b2.c handler);

}
