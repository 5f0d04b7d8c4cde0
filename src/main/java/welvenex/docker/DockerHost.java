/*
 * Immutable record of a Docker host: its IP address as a string, its connection definition and the
 * Config in effect. Instances come from create, and the class only stores and returns these
 * references.
 */
package welvenex.docker;

import welvenex.config.Config;
import welvenex.config.Connect;

public final class DockerHost {
    private final String ipAddress;
    private final Connect.Def connectionDef;
    private final Config config;

    private DockerHost(final String ipAddress, final Connect.Def connectionDef, final Config config) {
        this.ipAddress = ipAddress;
        this.connectionDef = connectionDef;
        this.config = config;
    }

    public static DockerHost create(final String ipAddress, final Connect.Def connectionDef, final Config config) {
        return new DockerHost(ipAddress, connectionDef, config);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Connect.Def getConnectionDefinition() {
        return connectionDef;
    }

    public Config getConfig() {
        return config;
    }
}
