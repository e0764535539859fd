package app.scopes;

import com.google.android.gms.common.api.Scope;

import client.ApiKey;

/**
 * Static holder only; both values are created once, at class load.
 */
public abstract class GoogleScopes {

    public static final ApiKey profileScope;
    static {
        profileScope = new ApiKey(3);

        // the scope instances are created but not kept
        new Scope(1, "profile");
        new Scope(1, "email");
    }

}
