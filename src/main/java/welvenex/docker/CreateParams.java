/*
 * Mutable, chainable parameters for creating a container: a name, stdout and stderr flags, an
 * optional command, bind mounts, port bindings and environment variables. Callers start with
 * create(name), chain the add and with methods, and pass the result to createContainer. Entries
 * accumulate in insertion order and duplicates are kept. The getters return the live lists, so
 * changes made through them show up in this object.
 */
package welvenex.docker;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public final class CreateParams {
    private final String name;
    /**
     * Both flags start false and can only be switched on.
     */
    private boolean withStdErr;
    private boolean withStdOut;
    private Optional<String[]> command = Optional.empty();
    private final List<Bind> binds = new LinkedList<>();
    private final List<PortBind> portBinds = new LinkedList<>();

    private final List<EnvBind> envs = new LinkedList<>();

    private CreateParams(final String name) {
        this.name = name;
    }

    public static CreateParams create(final String name) {
        return new CreateParams(name);
    }

    public CreateParams addBind(final String localPath, final String containerPath) {
        binds.add(new Bind(localPath, containerPath));
        return this;
    }

    /**
     * The argument order is internal then external, the reverse of PortMappingSpec.fixed; e.g.
     * addPortBinding(80, 8080) maps container port 80 to external port 8080.
     */
    public CreateParams addPortBinding(final int internalPort, final int externalPort) {
        this.portBinds.add(new PortBind(internalPort, externalPort));
        return this;
    }

    public CreateParams withStdErr() {
        this.withStdErr = true;
        return this;
    }

    public CreateParams withStdOut() {
        this.withStdOut = true;
        return this;
    }

    public CreateParams withCommand(final List<String> command) {
        // Converts the list to an array and delegates. A null list throws NullPointerException
        // here, whereas the varargs overload turns a null array into an empty command.
        return withCommand(command.toArray(new String[0]));
    }

    public CreateParams withCommand(final String... command) {
        this.command = Optional.ofNullable(command);
        return this;
    }

    /**
     * The value stays a supplier and is not read here, so it is resolved only when a consumer
     * calls get on it.
     */
    public CreateParams withEnvVariable(final String name, final Supplier<String> value) {
        this.envs.add(new EnvBind(name, value));
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean isWithStdErr() {
        return withStdErr;
    }

    public boolean isWithStdOut() {
        return withStdOut;
    }

    public Optional<String[]> getCommand() {
        return command;
    }

    public List<Bind> getBinds() {
        return binds;
    }

    public List<PortBind> getPortBinds() {
        return portBinds;
    }

    public List<EnvBind> getEnvs() {
        return envs;
    }

    /**
     * Pairs a variable name with its deferred value. The private constructor means only
     * withEnvVariable creates these.
     */
    public static final class EnvBind {
        private final String name;
        private final Supplier<String> value;

        private EnvBind(final String name, final Supplier<String> value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Supplier<String> getValue() {
            return value;
        }
    }

    /**
     * A local path paired with a container path. Only addBind creates these.
     */
    public static final class Bind {
        private final String localPath;
        private final String containerPath;

        private Bind(final String localPath, final String containerPath) {
            this.localPath = localPath;
            this.containerPath = containerPath;
        }

        public String getLocalPath() {
            return localPath;
        }

        public String getContainerPath() {
            return containerPath;
        }
    }

    /**
     * Stores ports in the same internal-then-external order as addPortBinding.
     */
    public static final class PortBind {
        private final int internalPort;
        private final int externalPort;

        private PortBind(final int internalPort, final int externalPort) {
            this.internalPort = internalPort;
            this.externalPort = externalPort;
        }

        public int getInternalPort() {
            return internalPort;
        }

        public int getExternalPort() {
            return externalPort;
        }
    }
}
