package api;

// Stands in for GMS Api.ApiOptions: the options a client API is built with.
public interface ScopeSet {
}
