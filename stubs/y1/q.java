package y1;

// Stands in for Firebase's RestrictedPublisher (renamed by the app build).
public final class q implements h2.a_2 {
}
