package shared;

import android.os.Bundle;

// Stands in for androidx ActivityOptionsCompat: the options bundle a launch is started with.
public final class LaunchOptions {

    public final Bundle bundle;

    public LaunchOptions(Bundle bundle) {
        this.bundle = bundle;
    }

}
