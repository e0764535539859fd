package callbacks;

// Stands in for a callback type of androidx.activity that k_2 holds.
public interface Callback {
}
