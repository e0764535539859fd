// Stands in for GMS Wearable's Wearable.WearableOptions (renamed): the default options.
package config;

public final class ClientConfig {
    public static final ClientConfig defaults = new ClientConfig();
}
