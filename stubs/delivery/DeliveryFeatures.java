package delivery;

import features.Feature;

// Stands in for the GMS cloud messaging features (renamed by the app build).
public final class DeliveryFeatures {

    public static final Feature TOKEN = new Feature("TOKEN", 1L);

}
