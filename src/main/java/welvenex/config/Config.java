/*
 * Holds the settings used to reach a Docker daemon, built through a fluent chain in which every
 * setter changes this same object and returns it. Start with withConnection or defaultConnection,
 * since the constructor is private. Nullable settings are kept as Optional, and an empty Optional
 * means the setting was not given. The certificate path, config and TLS-verify settings hold
 * EnvString and EnvBoolean wrappers, so the environment variable is read each time the caller
 * resolves them, not when the Config is made. Request and response filters build up in the order
 * they were added.
 */
package welvenex.config;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;

public final class Config {

    public static Config withConnection(final Connect connection) {
        return new Config(connection);
    }

    public static Config defaultConnection() {
        return withConnection(Connect.to(Connect.Env.of()).orElse(Connect.Tcp.local()));
    }

    /**
     * Each Optional setter wraps its argument with Optional.ofNullable, so passing null clears a
     * value back to empty.
     */
    private Optional<String> apiVersion = Optional.empty();
    /**
     * LinkedList keeps insertion order and allows the same filter to be added twice.
     */
    private final List<ClientRequestFilter> clientRequestFilters = new LinkedList<>();
    private final List<ClientResponseFilter> clientResponseFilters = new LinkedList<>();
    private final Connect connection;
    private Optional<Integer> connectionRequestTimeout = Optional.empty();
    private Optional<Integer> connectTimeout = Optional.empty();
    /**
     * These defaults have no fallback, so resolve() on them gives an empty Optional when the
     * variable is unset or empty.
     */
    private EnvString dockerCertPath = EnvString.forEnv("DOCKER_CERT_PATH");
    private EnvString dockerConfig = EnvString.forEnv("DOCKER_CONFIG");
    private EnvBoolean dockerTlsVerify = EnvBoolean.forEnv("DOCKER_TLS_VERIFY");
    /**
     * The two pool limits default to 1000 each and are plain Integers, so their setters store null
     * as given.
     */
    private Integer maxPerRouteConnections = 1000;
    private Integer maxTotalConnections = 1000;
    private Optional<Integer> readTimeout = Optional.empty();
    private Optional<String> registryEmail = Optional.empty();
    private Optional<String> registryPassword = Optional.empty();
    private Optional<String> registryUrl = Optional.empty();
    private Optional<String> registryUsername = Optional.empty();

    private Config(final Connect connection) {
        this.connection = connection;
    }

    public Optional<String> getApiVersion() {
        return apiVersion;
    }

    public ClientRequestFilter[] getClientRequestFilters() {
        // Each call returns a new array sized to the list, for example two filters give a
        // two-element array and none give an empty array rather than null. Writing into the array
        // does not change the stored list.
        return clientRequestFilters.toArray(new ClientRequestFilter[0]);
    }

    public ClientResponseFilter[] getClientResponseFilters() {
        return clientResponseFilters.toArray(new ClientResponseFilter[0]);
    }

    public Connect getConnection() {
        return connection;
    }

    public Optional<Integer> getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public Optional<Integer> getConnectTimeout() {
        return connectTimeout;
    }

    public EnvString getDockerCertPath() {
        return dockerCertPath;
    }

    public EnvString getDockerConfig() {
        return dockerConfig;
    }

    public EnvBoolean getDockerTlsVerify() {
        return dockerTlsVerify;
    }

    public Integer getMaxPerRouteConnections() {
        return maxPerRouteConnections;
    }

    public Integer getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public Optional<Integer> getReadTimeout() {
        return readTimeout;
    }

    public Optional<String> getRegistryEmail() {
        return registryEmail;
    }

    public Optional<String> getRegistryPassword() {
        return registryPassword;
    }

    public Optional<String> getRegistryUrl() {
        return registryUrl;
    }

    public Optional<String> getRegistryUsername() {
        return registryUsername;
    }

    public Config withApiVersion(final String apiVersion) {
        this.apiVersion = Optional.ofNullable(apiVersion);
        return this;
    }

    public Config withClientRequestFilter(final ClientRequestFilter clientRequestFilter) {
        clientRequestFilters.add(clientRequestFilter);
        return this;
    }

    public Config withClientResponseFilter(final ClientResponseFilter clientResponseFilter) {
        clientResponseFilters.add(clientResponseFilter);
        return this;
    }

    public Config withConnectionRequestTimeout(final Integer connectionRequestTimeout) {
        this.connectionRequestTimeout = Optional.ofNullable(connectionRequestTimeout);
        return this;
    }

    public Config withConnectTimeout(final Integer connectTimeout) {
        this.connectTimeout = Optional.ofNullable(connectTimeout);
        return this;
    }

    public Config withDockerCertPath(final EnvString dockerCertPath) {
        // requireNonNull throws NullPointerException on null, unlike the Optional setters, so the
        // three env-backed fields are never null.
        this.dockerCertPath = Objects.requireNonNull(dockerCertPath);
        return this;
    }

    public Config withDockerConfig(final EnvString dockerConfig) {
        this.dockerConfig = Objects.requireNonNull(dockerConfig);
        return this;
    }

    public Config withDockerTlsVerify(final EnvBoolean dockerTlsVerify) {
        this.dockerTlsVerify = Objects.requireNonNull(dockerTlsVerify);
        return this;
    }

    public Config withMaxPerRouteConnections(final Integer maxPerRouteConnections) {
        this.maxPerRouteConnections = maxPerRouteConnections;
        return this;
    }

    public Config withMaxTotalConnections(final Integer maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
        return this;
    }

    public Config withReadTimeout(final Integer readTimeout) {
        this.readTimeout = Optional.ofNullable(readTimeout);
        return this;
    }

    public Config withRegistryEmail(final String registryEmail) {
        this.registryEmail = Optional.ofNullable(registryEmail);
        return this;
    }

    public Config withRegistryPassword(final String registryPassword) {
        this.registryPassword = Optional.ofNullable(registryPassword);
        return this;
    }

    public Config withRegistryUrl(final String registryUrl) {
        this.registryUrl = Optional.ofNullable(registryUrl);
        return this;
    }

    public Config withRegistryUsername(final String registryUsername) {
        this.registryUsername = Optional.ofNullable(registryUsername);
        return this;
    }
}
