/*
 * Reruns another wait through a guava-retrying Retryer until it reports success or the retry time
 * runs out, logging start, error and completion against the container name. The delegate is called
 * afresh on each attempt with the same Docker client and container, so it must re-read any state
 * it depends on.
 */
package welvenex.wait;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RetryingWait implements Wait {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Retryer<WaitResult> retryer;
    private final Wait delegate;

    protected RetryingWait(final Wait delegate, final WaitStrategy waitStrategy) {
        this.delegate = delegate;
        // A null or failed result triggers another attempt, until the delegate succeeds or a minute
        // has passed; then the last failure is returned. The wait strategy sets the pause between
        // attempts.
        this.retryer = RetryerBuilder
            .<WaitResult>newBuilder()
            .retryIfResult(Predicates.or(Predicates.isNull(), new FailResultPredicate()))
            .withWaitStrategy(waitStrategy)
            .withStopStrategy(StopStrategies.stopAfterDelay(1, TimeUnit.MINUTES))
            .build();
    }

    @Override
    public WaitResult wait(final DockerFacade dockerClient, final Container container) {
        Callable<WaitResult> callable = () -> delegate.wait(dockerClient, container);
        try {
            LOG.info("[{}]: [{}]: Start", container.getName(), delegate.getClass().getSimpleName());
            // The retryer hands back the first result that is neither null nor failed, so reaching
            // the return means the delegate succeeded.
            return Objects.requireNonNull(retryer.call(callable), "Null object returned from build");
        } catch (RetryException e) {
            LOG.error(String.format("[%s]: [%s]: Error", container.getName(), delegate.getClass().getSimpleName()), e);
            if (e.getLastFailedAttempt().hasResult() && e.getLastFailedAttempt().getResult() != null) {
                return (WaitResult) e.getLastFailedAttempt().getResult();
            }
            return WaitResult.failure(e.getMessage());
        } catch (ExecutionException e) {
            LOG.error(String.format("[%s]: [%s]: Error", container.getName(), delegate.getClass().getSimpleName()), e);
            return WaitResult.failure(e.getMessage());
        } finally {
            // Runs on every exit path, so each Start log line is paired with a Complete line.
            LOG.info("[{}]: [{}]: Complete", container.getName(), delegate.getClass().getSimpleName());
        }

    }

    private static final class FailResultPredicate implements Predicate<WaitResult> {
        @Override
        public boolean apply(WaitResult input) {
            // Only sees non-null results, since the or-combined null check comes first and
            // short-circuits.
            return input.failed();
        }
    }

}
