package client;

// Stands in for a GMS API key: the numeric id of the client API it names.
public final class ApiKey {

    public final int id;

    public ApiKey(int id) {
        this.id = id;
    }

}
