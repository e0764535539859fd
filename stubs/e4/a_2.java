package e4;

/**
 * Stands in for Kotlin's no-argument function (Function0): a() runs it.
 */
public interface a_2 extends f4.g_2 {
    Object a();
}
