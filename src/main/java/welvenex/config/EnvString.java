package welvenex.config;

import com.google.common.base.Strings;

import java.util.Optional;

/**
 * Wrapper for a string from an environment variable.
 */
public final class EnvString {

    private final String variableName;
    private Optional<String> fallback = Optional.empty();

    private EnvString(final String variableName) {
        this.variableName = variableName;
    }

    /**
     * Create EnvString for the specified environment variable
     *
     * @param variableName Name of the environment variable
     * @return The EnvString
     */
    public static EnvString forEnv(final String variableName) {
        return new EnvString(variableName);
    }

    /**
     * Specify a fallback value in case the environment variable is not set
     *
     * @param fallback Fallback value
     * @return The current {@link EnvString} instance (fluent interface)
     */
    public EnvString orElse(final String fallback) {
        // A null fallback clears it, so an unset variable then resolves to an empty Optional.
        this.fallback = Optional.ofNullable(fallback);
        return this;
    }

    /**
     * Resolve the environment variable
     *
     * @return If the environment variable is set, it's value. If the variable is not set, the fallback value or an
     * empty {@link Optional}
     */
    public Optional<String> resolve() {
        // emptyToNull makes a variable set to "" count as unset, so the fallback is returned for
        // it too.
        final String value = Strings.emptyToNull(System.getenv(variableName));
        final Optional<String> result = Optional.ofNullable(value);
        if (result.isPresent()) {
            return result;

        } else {
            return fallback;
        }
    }
}
