/*
 * Immutable outcome of a wait: an empty Optional means success, a present one holds the failure
 * text.
 */
package welvenex.wait;

import java.util.Optional;

public final class WaitResult {
    private final Optional<String> failureMessage;

    private WaitResult(final Optional<String> optionalFailureMessage) {
        this.failureMessage = optionalFailureMessage;
    }

    public static WaitResult success() {
        return new WaitResult(Optional.empty());
    }

    public static WaitResult failure(final String message, Object... replacements) {
        // The message is a String.format pattern, e.g. ("Port [%s] not published", 8080) gives
        // "Port [8080] not published".
        return new WaitResult(Optional.of(String.format(message, replacements)));
    }

    public boolean failed() {
        return failureMessage.isPresent();
    }

    public boolean succeeded() {
        return !failed();
    }

    public Optional<String> failureMessage() {
        return failureMessage;
    }
}
