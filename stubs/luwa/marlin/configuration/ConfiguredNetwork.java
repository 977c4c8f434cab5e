// Stand-in for the maker's shared library luwa.marlin.configuration, which no registry serves.
package luwa.marlin.configuration;

/**
 * The host and port the service listens on, made from the settings by the start.
 */
public class ConfiguredNetwork {
    private final String host;
    private final int port;

    public ConfiguredNetwork(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }
}
