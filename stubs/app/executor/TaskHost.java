package app.executor;

// Stands in for a library owner type (renamed by the app build) that one AgentApiClient role is
// built with.
public interface TaskHost {
}
