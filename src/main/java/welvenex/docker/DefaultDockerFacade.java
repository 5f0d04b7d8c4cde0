/*
 * Opens a docker-java client on the first configured daemon that answers a ping, and serves every
 * Docker operation the library needs through it. create() walks the connection definitions and
 * connect() builds each candidate client from the shared config. The facade then returns itself as
 * the info, image, container and network facade. Each operation method only wraps a lambda over
 * the client in a Hystrix command; nothing reaches the daemon until the caller runs execute().
 * diskInfo() parses sizes with bytes(), and copyFile() packs a renamed file with tarOf().
 */
package welvenex.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CopyArchiveToContainerCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.PullImageCmd;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.Info;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.StreamType;
import com.github.dockerjava.api.model.Version;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.NameParser;
import com.github.dockerjava.core.command.BuildImageResultCallback;
import com.github.dockerjava.core.command.LogContainerResultCallback;
import com.github.dockerjava.core.command.PullImageResultCallback;
import com.github.dockerjava.jaxrs.JerseyDockerCmdExecFactory;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixExecutable;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import welvenex.config.Config;
import welvenex.config.Connect;
import welvenex.naming.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link DockerFacade} over docker-java. It talks to the first daemon of the config's
 * {@link Connect} that answers a ping, and hands out every operation as a Hystrix command that runs
 * when the caller executes it.
 */
public final class DefaultDockerFacade
    implements DockerFacade, InfoFacade, ImageFacade, ContainerFacade, NetworkingFacade {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Every command shares this group key, and Hystrix takes the group key as the default thread
     * pool key, so all Docker operations share one pool.
     */
    private static final HystrixCommandGroupKey GROUP = HystrixCommandGroupKey.Factory.asKey("docker");
    /**
     * Pulls, builds, stops and log reads take longer than Hystrix's default one second.
     */
    private static final HystrixCommandProperties.Setter NO_TIMEOUT =
        HystrixCommandProperties.Setter().withExecutionTimeoutEnabled(false);
    /**
     * Decimal multipliers for the size units the daemon prints, read by bytes(); kB and KB both
     * map to 1000.
     */
    private static final Map<String, Long> UNITS = ImmutableMap.<String, Long>builder()
        .put("B", 1L).put("kB", 1000L).put("KB", 1000L).put("MB", 1000_000L)
        .put("GB", 1000_000_000L).put("TB", 1000_000_000_000L).build();
    /**
     * Divisor that turns bytes into the megabytes diskInfo() reports, in the same decimal units as
     * UNITS.
     */
    private static final long MB = 1000_000L;

    private final DockerClient client;
    private final DockerHost host;

    private DefaultDockerFacade(final DockerClient client, final DockerHost host) {
        this.client = client;
        this.host = host;
    }

    /**
     * Connect to the first daemon of the config's connection definitions, in their order, that
     * answers a ping. Definitions that resolve to nothing are skipped.
     *
     * @param config Configuration
     * @return The facade
     * @throws IllegalStateException If no daemon answers
     */
    public static DefaultDockerFacade create(final Config config) {
        // Definitions are tried in the order the Connect chain lists them, so an earlier one wins
        // whenever it answers.
        for (final Connect.Def def : config.getConnection().getConnectionDefinitions()) {
            // An unset environment definition resolves to an empty string, which gives no host, so
            // it is skipped without a ping.
            if (def.resolve().isEmpty()) {
                continue;
            }
            final DockerClient client = connect(def, config);
            try {
                // The ping proves that a daemon answers at this address before the client is kept.
                client.pingCmd().exec();
                LOG.info("Connected to Docker daemon: [{}]", def);
                return new DefaultDockerFacade(client, DockerHost.create(def.ipAddress(), def, config));
            } catch (RuntimeException e) {
                LOG.info("No Docker daemon answers: [{}]: [{}]", def, e.getMessage());
                try {
                    client.close();
                } catch (IOException closeError) {
                    LOG.debug("Closing client", closeError);
                }
            }
        }
        // Reached when the list is empty, every definition resolves empty, or no ping succeeds.
        throw new IllegalStateException("No Docker daemon answers: " + config.getConnection());
    }

    private static DockerClient connect(final Connect.Def def, final Config config) {
        // Only the host comes from the definition; each optional setting below overrides
        // docker-java's default only when present.
        final DefaultDockerClientConfig.Builder builder =
            DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(def.resolve());
        config.getApiVersion().ifPresent(builder::withApiVersion);
        // These three are resolved to an Optional first, so an unset variable with no fallback
        // leaves the library default.
        config.getDockerCertPath().resolve().ifPresent(builder::withDockerCertPath);
        config.getDockerConfig().resolve().ifPresent(builder::withDockerConfig);
        config.getDockerTlsVerify().resolve().ifPresent(builder::withDockerTlsVerify);
        config.getRegistryUrl().ifPresent(builder::withRegistryUrl);
        config.getRegistryUsername().ifPresent(builder::withRegistryUsername);
        config.getRegistryPassword().ifPresent(builder::withRegistryPassword);
        config.getRegistryEmail().ifPresent(builder::withRegistryEmail);

        final JerseyDockerCmdExecFactory factory = new JerseyDockerCmdExecFactory()
            .withMaxTotalConnections(config.getMaxTotalConnections())
            .withMaxPerRouteConnections(config.getMaxPerRouteConnections())
            .withClientRequestFilters(config.getClientRequestFilters())
            .withClientResponseFilters(config.getClientResponseFilters());
        config.getReadTimeout().ifPresent(factory::withReadTimeout);
        config.getConnectTimeout().ifPresent(factory::withConnectTimeout);
        config.getConnectionRequestTimeout().ifPresent(factory::withConnectionRequestTimeout);

        return DockerClientBuilder.getInstance(builder.build()).withDockerCmdExecFactory(factory).build();
    }

    /**
     * A new command is built on each call because a Hystrix command instance can be executed only
     * once. run() just calls the operation, and a failure reaches the caller of execute() wrapped
     * in a HystrixRuntimeException.
     */
    private static <T> HystrixExecutable<T> command(final String name, final Callable<T> operation) {
        return new HystrixCommand<T>(HystrixCommand.Setter.withGroupKey(GROUP)
            .andCommandKey(HystrixCommandKey.Factory.asKey(name))
            .andCommandPropertiesDefaults(NO_TIMEOUT)) {
            @Override
            protected T run() throws Exception {
                return operation.call();
            }
        };
    }

    @Override
    public DockerHost hostInfo() {
        return host;
    }

    /**
     * The class implements every sub-facade, so each accessor returns this same instance and all
     * of them share one client.
     */
    @Override
    public InfoFacade info() {
        return this;
    }

    @Override
    public ImageFacade images() {
        return this;
    }

    @Override
    public ContainerFacade containers() {
        return this;
    }

    @Override
    public NetworkingFacade networks() {
        return this;
    }

    @Override
    public HystrixExecutable<Info> systemInfo() {
        return command("systemInfo", () -> client.infoCmd().exec());
    }

    @Override
    public HystrixExecutable<Version> versionInfo() {
        return command("versionInfo", () -> client.versionCmd().exec());
    }

    /**
     * Read from the driver status of the daemon's info: "Data Space Available" with "Data Space
     * Total" or "Data Space Used". Empty where the daemon reports neither pair.
     */
    @Override
    public HystrixExecutable<Optional<Disk>> diskInfo() {
        // Only two-element driver statuses named "Data Space ..." count, keyed by the rest of the
        // name; "Data Space Available" with "10 GB" becomes Available = 10,000,000,000.
        return command("diskInfo", () -> {
            final Map<String, Long> space = new HashMap<>();
            final List<List<String>> statuses = client.infoCmd().exec().getDriverStatuses();
            for (final List<String> status : statuses == null ? Collections.<List<String>>emptyList() : statuses) {
                if (status.size() == 2 && status.get(0).startsWith("Data Space ")) {
                    space.put(status.get(0).substring("Data Space ".length()), bytes(status.get(1)));
                }
            }
            final Long available = space.get("Available");
            // Without Available, or with neither Total nor Used, nothing can be derived and the
            // result is empty.
            if (available == null || !space.containsKey("Total") && !space.containsKey("Used")) {
                return Optional.<Disk>empty();
            }
            final long total = space.containsKey("Total") ? space.get("Total") : space.get("Used") + available;
            // Both figures are truncated. Available 10 GB with Total 40 GB gives 10,000,000,000 /
            // 1,000,000 = 10000 MB and (40 − 10) × 100 / 40 = 75 percent used. Used 30 GB with
            // Available 10 GB rebuilds the same 40 GB total and gives the same pair.
            return Optional.of(new Disk((int) (available / MB), (int) ((total - available) * 100 / total)));
        });
    }

    /**
     * A size as the daemon prints it, such as "10.5 GB", in bytes.
     */
    private static long bytes(final String size) {
        // Splits on any run of whitespace after trimming, so " 10.5  GB " gives ["10.5", "GB"] and
        // 10.5 × 1,000,000,000 = 10,500,000,000 bytes. The text must hold a number and then a key
        // of UNITS.
        final String[] parts = size.trim().split("\\s+");
        return (long) (Double.parseDouble(parts[0]) * UNITS.get(parts[1]));
    }

    @Override
    public HystrixExecutable<Void> pullImage(final String imageName) {
        return command("pullImage", () -> {
            // The name is split into repository and tag: "python:3-alpine" becomes "python" and
            // "3-alpine", while a bare "alpine" has an empty tag and pulls "latest".
            final NameParser.ReposTag name = NameParser.parseRepositoryTag(imageName);
            final PullImageCmd pull = client.pullImageCmd(name.repos).withTag(name.tag.isEmpty() ? "latest" : name.tag);
            // Credentials go only when a registry user is configured; authConfig() builds them
            // from the registry settings connect() put into the client config.
            if (host.getConfig().getRegistryUsername().isPresent()) {
                pull.withAuthConfig(client.authConfig());
            }
            // awaitSuccess() blocks until the pull stream ends, so execute() returns only after
            // the pull has finished.
            pull.exec(new PullImageResultCallback()).awaitSuccess();
            return null;
        });
    }

    @Override
    public HystrixExecutable<String> buildImage(final String tag, final File dir) {
        // awaitImageId() blocks until the build from dir ends and yields the new image id.
        return command("buildImage", () -> client.buildImageCmd(dir).withTags(Collections.singleton(tag))
            .exec(new BuildImageResultCallback()).awaitImageId());
    }

    @Override
    public HystrixExecutable<Void> removeImage(final String imageId) {
        // Forced: the containers of the image are stopped but not removed.
        return command("removeImage", () -> client.removeImageCmd(imageId).withForce(true).exec());
    }

    /**
     * Create a container on the given bridge network
     *
     * @param image         Image name or id
     * @param bridgeNetwork Network the container joins
     * @param params        Name, streams, command, env, binds and port bindings (-1 publishes a
     *                      random host port)
     * @return The command, answering the container id
     */
    @Override
    public HystrixExecutable<String> createContainer(final String image, final Name bridgeNetwork, final CreateParams params) {
        return command("createContainer", () -> {
            // Each bind adds a TCP exposed port. An external port of -1 becomes an empty host
            // binding, so Docker picks a free host port, which ClusterRunner reads back later; any
            // other value pins the host port.
            final Ports ports = new Ports();
            params.getPortBinds().forEach(bind -> ports.bind(ExposedPort.tcp(bind.getInternalPort()),
                bind.getExternalPort() == -1 ? Ports.Binding.empty() : Ports.Binding.bindPort(bind.getExternalPort())));
            // Env suppliers are read here, at execution, and joined as NAME=value. The bindings'
            // keys become the exposed ports, so every bound port is also exposed. The network mode
            // puts the container on the bridge network from creation.
            final CreateContainerCmd create = client.createContainerCmd(image)
                .withName(params.getName())
                .withAttachStdout(params.isWithStdOut())
                .withAttachStderr(params.isWithStdErr())
                .withEnv(params.getEnvs().stream()
                    .map(env -> env.getName() + "=" + env.getValue().get())
                    .collect(Collectors.toList()))
                .withBinds(params.getBinds().stream()
                    .map(bind -> new Bind(bind.getLocalPath(), new Volume(bind.getContainerPath())))
                    .collect(Collectors.toList()))
                .withExposedPorts(ImmutableList.copyOf(ports.getBindings().keySet()))
                .withPortBindings(ports)
                .withNetworkMode(bridgeNetwork.toString());
            params.getCommand().ifPresent(create::withCmd);
            return create.exec().getId();
        });
    }

    @Override
    public HystrixExecutable<Void> startContainer(final String containerId) {
        return command("startContainer", () -> client.startContainerCmd(containerId).exec());
    }

    @Override
    public HystrixExecutable<Void> stopContainer(final String containerId) {
        // Docker answers a stop of an already stopped container with not-modified; this is treated
        // as success, so stopping twice does not fail.
        return command("stopContainer", () -> {
            try {
                return client.stopContainerCmd(containerId).exec();
            } catch (NotModifiedException e) {
                LOG.info("Already stopped: [{}]", containerId);
                return null;
            }
        });
    }

    @Override
    public HystrixExecutable<InspectContainerResponse> inspectContainer(final String containerId) {
        return command("inspectContainer", () -> client.inspectContainerCmd(containerId).exec());
    }

    /**
     * Read a container's log in order. A tail of 0 reads the whole log.
     */
    @Override
    public HystrixExecutable<Stream<LogEntry>> readLogs(final String containerId, final LogParams params) {
        return command("readLogs", () -> {
            // Frames arrive on a callback and are gathered in this list; the stream is built only
            // after the read completes, so the caller gets every entry at once.
            final List<LogEntry> entries = new ArrayList<>();
            final LogContainerCmd logs = client.logContainerCmd(containerId)
                .withStdOut(params.isWithStdOut())
                .withStdErr(params.isWithStdErr())
                .withTimestamps(params.isWithTimestamps());
            // Any tail of 0 or below reads the whole log.
            if (params.getTail() > 0) {
                logs.withTail(params.getTail());
            } else {
                logs.withTailAll();
            }
            // Follow is not requested, so awaitCompletion() returns once the daemon reaches the
            // current end of the log.
            logs.exec(new LogContainerResultCallback() {
                @Override
                public void onNext(final Frame frame) {
                    // The payload is decoded as UTF-8 and trailing CR and LF are stripped, so
                    // "Serving HTTP\r\n" becomes "Serving HTTP".
                    entries.add(new LogEntry(
                        frame.getStreamType() == StreamType.STDERR ? LogEntry.EntryType.ERR : LogEntry.EntryType.OUT,
                        CharMatcher.anyOf("\r\n").trimTrailingFrom(new String(frame.getPayload(), StandardCharsets.UTF_8))));
                }
            }).awaitCompletion();
            return entries.stream();
        });
    }

    /**
     * Copy a host file or directory into a container directory; with a target name the file lands
     * under that name.
     */
    @Override
    public HystrixExecutable<Void> copyFile(final String containerId, final String fileName, final String directory,
                                            final Optional<String> targetFileName) {
        return command("copyFile", () -> {
            final CopyArchiveToContainerCmd copy = client.copyArchiveToContainerCmd(containerId).withRemotePath(directory);
            // Without a target name, the host path is sent as is and keeps its own name under
            // directory.
            if (!targetFileName.isPresent()) {
                return copy.withHostResource(fileName).exec();
            }
            // With a target name, the file goes as a one-entry tar, and the stream is closed once
            // the copy has run.
            try (InputStream tar = tarOf(new File(fileName), targetFileName.get())) {
                return copy.withTarInputStream(tar).exec();
            }
        });
    }

    /**
     * Builds the whole archive in memory. The entry takes the file's metadata but the given name,
     * so "app.txt" named "renamed.txt" and copied to /conf lands as /conf/renamed.txt. Closing the
     * tar stream writes its end records, which is why the bytes are taken only after the try.
     */
    private static InputStream tarOf(final File file, final String name) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            tar.putArchiveEntry(new TarArchiveEntry(file, name));
            Files.copy(file.toPath(), tar);
            tar.closeArchiveEntry();
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Override
    public HystrixExecutable<String> createNetwork(final String name) {
        // The returned id, not the name, is what connectNetwork, disconnectNetwork and
        // removeNetwork take.
        return command("createNetwork", () -> client.createNetworkCmd().withName(name).withDriver("bridge").exec().getId());
    }

    @Override
    public HystrixExecutable<Void> connectNetwork(final String networkId, final String containerId) {
        return command("connectNetwork", () ->
            client.connectToNetworkCmd().withNetworkId(networkId).withContainerId(containerId).exec());
    }

    @Override
    public HystrixExecutable<Void> disconnectNetwork(final String networkId, final String containerId) {
        return command("disconnectNetwork", () ->
            client.disconnectFromNetworkCmd().withNetworkId(networkId).withContainerId(containerId).exec());
    }

    @Override
    public HystrixExecutable<Void> removeNetwork(final String networkId) {
        return command("removeNetwork", () -> client.removeNetworkCmd(networkId).exec());
    }
}
