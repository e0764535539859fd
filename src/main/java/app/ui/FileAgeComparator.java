/*
 * Sorts File objects by last-modified time. Orders 0, 1 and 2 put the newest first, and any other
 * order puts the oldest first.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
  public final int order;

  public FileAgeComparator(int order) {
    this.order = order;
  }

  @Override
  public final int compare(Object o1, Object o2) {
    switch (this.order) {
      case 0: {
        // For times 100 in o1 and 200 in o2, the result is positive, so the newer file sorts
        // ahead.
        return Long.compare(((File)o2).lastModified(), ((File)o1).lastModified());
      }
      case 1: {
        return Long.compare(((File)o2).lastModified(), ((File)o1).lastModified());
      }
      case 2: {
        return Long.compare(((File)o2).lastModified(), ((File)o1).lastModified());
      }
      default: {
        return Long.compare(((File)o1).lastModified(), ((File)o2).lastModified());
      }
    }
  }
}
