// Stands in for okhttp3.Response.Builder (renamed): m the exchange the response came through.
package v4;

public final class s_2 {
    public Object m;
}
