package welvenex.config;

import com.google.common.base.Strings;

import java.util.Optional;

/**
 * Wrapper for a boolean from an environment variable.
 */
public final class EnvBoolean {

    private final String variableName;
    private Optional<Boolean> fallback = Optional.empty();

    private EnvBoolean(final String variableName) {
        this.variableName = variableName;
    }

    /**
     * Create EnvBoolean for the specified environment variable
     *
     * @param variableName Name of the environment variable
     * @return The EnvBoolean
     */
    public static EnvBoolean forEnv(final String variableName) {
        return new EnvBoolean(variableName);
    }

    /**
     * Specify a fallback value in case the environment variable is not set
     *
     * @param fallback Fallback value
     * @return The current {@link EnvBoolean} instance (fluent interface)
     */
    public EnvBoolean orElse(final Boolean fallback) {
        // A null fallback clears it, so an unset variable then resolves to an empty Optional.
        this.fallback = Optional.ofNullable(fallback);
        return this;
    }

    /**
     * Resolve the environment variable
     *
     * @return If the environment variable is set, it's Boolean value. If the variable is not set, the fallback value or
     * an empty {@link Optional}
     */
    public Optional<Boolean> resolve() {
        // An unset variable and an empty one are treated alike: both return the fallback.
        final String value = Strings.nullToEmpty(System.getenv(variableName));
        if (!value.isEmpty()) {
            if (value.equals("1")) {
                return Optional.of(Boolean.TRUE);

            } else if (value.equals("0")) {
                return Optional.of(Boolean.FALSE);

            } else {
                // Values other than "1" and "0" go through Boolean.valueOf. Only a
                // case-insensitive "true" gives true, so "yes" resolves to false.
                return Optional.of(Boolean.valueOf(value));
            }

        } else {
            return fallback;
        }
    }
}
