/*
 * Single-method callback that receives one String value.
 */
package app.ui;

@FunctionalInterface
public interface StringCallback {
    void accept(String value);
}
