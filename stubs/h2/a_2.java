package h2;

// Stands in for Firebase's Publisher (renamed by the app build): the type a component asks for to
// publish events.
public interface a_2 {
}
