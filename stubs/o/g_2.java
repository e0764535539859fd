// Stands in for androidx.core's OnApplyWindowInsetsListener (renamed).
package o;

public interface g_2 {
    i0_2 c(i0_2 insets);
}
