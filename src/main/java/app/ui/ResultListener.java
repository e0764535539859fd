/*
 * Callback with separate outcomes for error, cancel, a JSON success result, and warning.
 */
package app.ui;

import org.json.JSONObject;

public interface ResultListener {
  void onError(String message);
  void onCancel();
  void onSuccess(JSONObject result);
  void onWarning(String message);
}
