package registry;

import collections.StringMap;

// Stands in for Firebase Messaging's Rpc: the requests waiting for a response, by id.
public final class ResponseRegistry {

    public final StringMap pending = new StringMap();

}
