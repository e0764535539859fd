/*
 * Keeps a two-way mapping between Priority constants and small integers, built once in a static
 * block. The HashMap is filled by hand and the SparseArray is derived from it, so adding a
 * Priority takes one put.
 */
package priority;

import android.util.SparseArray;

import androidx.activity.SharedHelpers;


import java.util.HashMap;
import java.util.Set;

public abstract class PriorityMapping {

  public static final SparseArray priorityByValue = new SparseArray();
  public static final HashMap valueByPriority = new HashMap();

  static {
    valueByPriority.put(Priority.DEFAULT, 0);
    valueByPriority.put(Priority.VERY_LOW, 1);
    valueByPriority.put(Priority.HIGHEST, 2);

    // HashMap order is not sorted by value, but SparseArray.append still keeps its keys ordered.
    for (Priority priority : (Set<Priority>) valueByPriority.keySet())
      priorityByValue.append((Integer) valueByPriority.get(priority), priority);
  }

  /** Translates a Priority value to an integer. */
  public static int toValue(Priority priority) {
    Integer value = (Integer) valueByPriority.get(priority);
    // This check covers both a Priority with no entry and a null argument. For example, VERY_LOW
    // gives 1.
    if (value == null)
      throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    return value;
  }

  /** Translates an integer to a Priority value. */
  public static Priority toPriority(int value) {
    Priority priority = (Priority) priorityByValue.get(value);
    // Only 0, 1 and 2 resolve: toPriority(2) returns HIGHEST, while toPriority(3) throws.
    if (priority == null)
      throw new IllegalArgumentException(SharedHelpers.withPrefix(value, "Unknown Priority for value "));
    return priority;
  }
}
