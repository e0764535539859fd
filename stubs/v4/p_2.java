// Stands in for okhttp3.OkHttpClient.Builder (renamed); v4.q builds the real client from it.
package v4;

public final class p_2 {
    public boolean f = true;
    public b_2 g = b_2.a;
    public boolean h = true;
    public boolean i = true;
    public Object j;
    public b_2 m = b_2.a;
    public int v;
    public int w = 10000;
    public int x = 10000;
    public int z;
    public Object B;
}
