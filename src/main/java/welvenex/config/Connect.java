package welvenex.config;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

/**
 * Representation of how to connect to the Docker daemon.
 */
public final class Connect {

    /**
     * Kept in insertion order: the definition from to() comes first, then each fallback added by
     * orElse.
     */
    private final List<Def> connections = new LinkedList<>();

    /**
     * Create connection by definition
     * @param def Connection definition
     */
    private Connect(final Def def) {
        connections.add(def);
    }

    /**
     * Create a {@link Connect} instance
     *
     * @param def Connection definition
     * @return The {@link Connect} instance
     */
    public static Connect to(final Def def) {
        return new Connect(def);
    }

    /**
     * Appends a fallback to this instance and returns it; no new Connect is made.
     */
    public Connect orElse(final Def def) {
        connections.add(def);
        return this;
    }

    /**
     * Definitions
     */
    public interface Def {

        String ipAddress();
        String resolve();

    }

    /**
     * Returns a snapshot. ImmutableList.copyOf throws NullPointerException if to() or orElse() was
     * given a null definition.
     */
    public List<Def> getConnectionDefinitions() { return ImmutableList.copyOf(connections); }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("Defs", connections)
            .toString();
    }

    /**
     * Environment variable
     */
    public static final class Env implements Def {

        private final String envVar;

        private Env(final String envVar) {
            this.envVar = envVar;
        }

        /**
         * Create an environment connection definition
         *
         * @param envVariableName Name of the environment variable
         * @return {@link Env} instance
         */
        public static Env of(final String envVariableName) {
            return new Env(envVariableName);
        }

        public static Env of() { return of("DOCKER_HOST"); }

        @Override
        public String resolve() {
            // An unset variable resolves to an empty string, never null.
            return Strings.nullToEmpty(System.getenv(envVar));
        }

        @Override
        public String ipAddress() {
            String address = resolve();
            if (address.isEmpty()) {
                return address;
            }
            address = address.replace("tcp://", "");
            final int colonPos = address.indexOf(":");
            if (colonPos >= 0) {
                return address.substring(0, colonPos);
            }
            return address;
        }

        @Override
        public String toString() {
            return "Env: " + envVar + " = " + resolve();
        }
    }

    /**
     * TCP connection
     */
    public static final class Tcp implements Def {

        public static Tcp local() {
            return Tcp.of("127.0.0.1");
        }

        private final String address;
        private final int port;

        private Tcp(final String address, final int port) {
            this.address = address;
            this.port = port;
        }

        /**
         * Create a TCP connection definition with default port (2375)
         *
         * @param address IP Address of the Docker daemon
         * @return {@link Tcp} instance
         */
        public static Tcp of(final String address) {
            // Port 2375 is used when none is given.
            return Tcp.of(address, 2375);
        }

        /**
         * Create a TCP connection definition
         * @param address IP address of the Docker daemon
         * @param port Port
         * @return {@link Tcp} instance
         */
        public static Tcp of(final String address, final int port) {
            return new Tcp(address, port);
        }

        @Override
        public String resolve() {
            return String.format("tcp://%s:%s", address, port);
        }

        @Override
        public String ipAddress() {
            return address;
        }

        @Override
        public String toString() {
            return resolve();
        }
    }
}
