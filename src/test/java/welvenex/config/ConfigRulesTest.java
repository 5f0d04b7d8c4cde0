/*
 * Pins down how connection definitions and environment-backed settings resolve, using
 * WELVENEX_TEST_* variables whose values show through the assertions.
 */
package welvenex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

/**
 * The rules the connection settings rest on. The WELVENEX_TEST_* variables are set by surefire
 * in pom.xml.
 */
public class ConfigRulesTest {

    @Test
    public void connectKeepsDefinitionsInOrderWithFallbacksAfter() {
        final Connect.Env env = Connect.Env.of("WELVENEX_TEST_HOST");
        final Connect.Tcp local = Connect.Tcp.local();
        final Connect.Tcp other = Connect.Tcp.of("dockerhost", 2377);
        assertEquals(Arrays.asList(env, local, other),
            Connect.to(env).orElse(local).orElse(other).getConnectionDefinitions());

        final List<Connect.Def> defaults = Config.defaultConnection().getConnection().getConnectionDefinitions();
        assertEquals("Env: DOCKER_HOST = " + defaults.get(0).resolve(), defaults.get(0).toString());
        assertEquals("tcp://127.0.0.1:2375", defaults.get(1).resolve());
    }

    @Test
    public void envAndTcpResolveAddressAndIp() {
        final Connect.Env set = Connect.Env.of("WELVENEX_TEST_HOST");
        assertEquals("tcp://dockerhost:2376", set.resolve());
        assertEquals("dockerhost", set.ipAddress());
        assertEquals("yes", Connect.Env.of("WELVENEX_TEST_WORD").ipAddress());

        // An unset variable resolves to an empty string rather than failing, which is the case
        // DefaultDockerFacade.create() skips.
        final Connect.Env unset = Connect.Env.of("WELVENEX_TEST_UNSET");
        assertEquals("", unset.resolve());
        assertEquals("", unset.ipAddress());

        // Without a port, Tcp uses 2375.
        final Connect.Tcp tcp = Connect.Tcp.of("dockerhost");
        assertEquals("tcp://dockerhost:2375", tcp.resolve());
        assertEquals("dockerhost", tcp.ipAddress());
    }

    @Test
    public void envStringTakesTheVariableElseTheFallback() {
        assertEquals(Optional.of("tcp://dockerhost:2376"), EnvString.forEnv("WELVENEX_TEST_HOST").orElse("x").resolve());
        // An empty variable counts as unset, so the fallback applies.
        assertEquals(Optional.of("x"), EnvString.forEnv("WELVENEX_TEST_EMPTY").orElse("x").resolve());
        assertEquals(Optional.of("x"), EnvString.forEnv("WELVENEX_TEST_UNSET").orElse("x").resolve());
        assertFalse(EnvString.forEnv("WELVENEX_TEST_UNSET").resolve().isPresent());
        // A later orElse replaces the earlier fallback, so orElse(null) leaves nothing to resolve.
        assertFalse(EnvString.forEnv("WELVENEX_TEST_UNSET").orElse("x").orElse(null).resolve().isPresent());
    }

    @Test
    public void envBooleanReadsOneZeroAndWordsElseTheFallback() {
        // A set variable beats the fallback, and WELVENEX_TEST_WORD reads as false even though the
        // fallback is true. Only empty or unset variables take the fallback.
        assertEquals(Optional.of(true), EnvBoolean.forEnv("WELVENEX_TEST_ONE").orElse(false).resolve());
        assertEquals(Optional.of(false), EnvBoolean.forEnv("WELVENEX_TEST_ZERO").orElse(true).resolve());
        assertEquals(Optional.of(false), EnvBoolean.forEnv("WELVENEX_TEST_WORD").orElse(true).resolve());
        assertEquals(Optional.of(true), EnvBoolean.forEnv("WELVENEX_TEST_EMPTY").orElse(true).resolve());
        assertEquals(Optional.of(true), EnvBoolean.forEnv("WELVENEX_TEST_UNSET").orElse(true).resolve());
        assertFalse(EnvBoolean.forEnv("WELVENEX_TEST_UNSET").resolve().isPresent());
    }
}
