/*
 * Builds the app's host configuration once, at class load, from a list of allowed hosts and their
 * local-only subset. The default base URL, origin, and privacy and terms URLs are derived from it.
 */
package app.ui;

public abstract class ServerConfig {
    public static final SocialApi hostConfig;
    public static final String defaultHost;
    public static final String defaultOrigin;
    public static final String PRIVACY_POLICY_URL;
    public static final String TERMS_OF_USE_URL;
    public static final String APP_PRODUCT_PRO_MONTHLY = "echomind_pro_monthly";
    static {
        String[] hosts = {"chat.primary.example", "chat.secondary.example", "localhost", "127.0.0.1", "10.0.2.2"};
        String[] localHosts = {"localhost", "127.0.0.1", "10.0.2.2"};
        hostConfig = new SocialApi(hosts, localHosts);
        defaultHost = hostConfig.baseUrl();
        defaultOrigin = hostConfig.defaultUrl();
        // The policy URLs are fixed to the base URL resolved at load time and do not follow later
        // changes.
        PRIVACY_POLICY_URL = defaultHost + "/privacy";
        TERMS_OF_USE_URL = defaultHost + "/terms";
        ((String[]) hostConfig.config).clone();
        ((String[]) hostConfig.aux).clone();
    }
}
