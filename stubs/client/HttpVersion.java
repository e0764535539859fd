package client;

// Stands in for okhttp's Protocol (renamed by the app build): the HTTP versions, by ALPN name.
public enum HttpVersion {
    HTTP_1_0("http/1.0"), HTTP_1_1("http/1.1"), HTTP_2("h2");

    public final String protocolName;

    HttpVersion(String protocolName) {
        this.protocolName = protocolName;
    }
}
