/*
 * Callback that receives a failure's status code, title and message.
 */
package app.ui;

public interface FailureCallback {
    void onFailure(int statusCode, String title, String message);
}
