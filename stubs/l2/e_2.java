package l2;

// Stands in for Firebase Messaging's Metadata (renamed by the app build); the token client keeps
// it and nothing here reads it.
public final class e_2 {
}
