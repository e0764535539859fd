/*
 * Contract for one network call that returns an InviteCode or throws.
 */
package app.ui;

import java.io.IOException;

import org.json.JSONException;

public interface ApiCall {
	public InviteCode run() throws HttpErrorException, IOException, JSONException;
}
