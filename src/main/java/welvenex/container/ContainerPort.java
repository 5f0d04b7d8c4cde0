package welvenex.container;

import com.google.common.base.MoreObjects;

/**
 * A port a running container publishes: the host address it is bound to, the port inside the
 * container and the port on the host.
 */
public final class ContainerPort {
    private final String ip;
    private final int internalPort;
    private final int externalPort;

    private ContainerPort(final String ip, final int internalPort, final int externalPort) {
        this.ip = ip;
        this.internalPort = internalPort;
        this.externalPort = externalPort;
    }

    /**
     * Create a container port
     *
     * @param ip           Host address the port is bound to
     * @param internalPort Port inside the container
     * @param externalPort Port on the host
     * @return The {@link ContainerPort}
     */
    public static ContainerPort of(final String ip, final int internalPort, final int externalPort) {
        return new ContainerPort(ip, internalPort, externalPort);
    }

    public String getIp() {
        return ip;
    }

    public int getInternalPort() {
        return internalPort;
    }

    public int getExternalPort() {
        return externalPort;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Ip", ip).add("Internal", internalPort).add("External", externalPort).toString();
    }
}
