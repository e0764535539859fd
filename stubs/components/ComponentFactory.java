package components;

import app.ui.AccountStore;

// Stands in for Firebase's ComponentFactory: makes a component's instance from its container.
public interface ComponentFactory {

    Object collectDeviceInfo(AccountStore container);

}
