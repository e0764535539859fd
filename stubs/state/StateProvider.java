package state;

import android.os.Bundle;

// Stands in for androidx SavedStateRegistry.SavedStateProvider.
public interface StateProvider {

    Bundle saveState();

}
