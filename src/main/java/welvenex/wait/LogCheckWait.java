/*
 * Succeeds when the given text appears in any log entry of the container, reading both stdout and
 * stderr each time wait is called.
 */
package welvenex.wait;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;
import welvenex.docker.LogParams;

public final class LogCheckWait implements Wait {
    private static final LogParams PARAMS = LogParams.create().withStdErr().withStdOut();
    private final String checkFor;

    private LogCheckWait(String checkFor) {
        this.checkFor = checkFor;
    }

    public static LogCheckWait logMessage(String checkFor) {
        return new LogCheckWait(checkFor);
    }

    @Override
    public WaitResult wait(DockerFacade dockerClient, Container container) {
        // The whole log is read on every call, and anyMatch stops at the first entry whose message
        // contains the text; matching is a case-sensitive substring test.
        if (dockerClient.containers().readLogs(container.getId(), PARAMS)
                .execute().anyMatch(entry -> entry.getMessage().contains(checkFor))) {
            return WaitResult.success();
        }
        return WaitResult.failure("Logs not found for: %s", checkFor);
    }
}
