/*
 * Declares a single clear action that takes no arguments and returns nothing.
 */
package app.ui;

public interface CacheClearer {
    void clear();
}
