package f4;

/**
 * Stands in for a Kotlin function type: the callback a back handler reports enabled changes to.
 */
public interface g_2 {
}
