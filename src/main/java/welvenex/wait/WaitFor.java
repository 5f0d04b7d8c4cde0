/*
 * Static factories that build container waits: a log message check, a listening port check, an
 * HTTP status check and a response specification check. Each check is wrapped in RetryingWait with
 * a pause strategy, and each overload without one passes the shared default.
 */
package welvenex.wait;

import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.jayway.restassured.specification.ResponseSpecification;

import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public final class WaitFor {

    /**
     * Pauses grow as 2 ms times the Fibonacci numbers (2, 2, 4, 6, 10 and so on) until 2 times 144
     * would exceed the 250 ms cap, after which each pause is 250 ms.
     */
    private static final WaitStrategy DEFAULT_WAIT = WaitStrategies.fibonacciWait(2, 250, TimeUnit.MILLISECONDS);

    /**
     * Every factory wraps its check in a retrying wait, so each returned wait polls until the
     * check passes, for at most a minute.
     */
    public static Wait logMessage(final String checkFor) {
        return logMessage(checkFor, DEFAULT_WAIT);
    }

    public static Wait logMessage(final String checkFor, final WaitStrategy waitStrategy) {
        return new RetryingWait(LogCheckWait.logMessage(checkFor), waitStrategy);
    }

    public static Wait portListening(int port) {
        return portListening(port, DEFAULT_WAIT);
    }

    public static Wait portListening(int port, final WaitStrategy waitStrategy) {
        return new RetryingWait(PortListeningWait.portListening(port), waitStrategy);
    }

    public static Wait portStatus(int port, int expectedStatus) {
        return portStatus(port, expectedStatus, DEFAULT_WAIT);
    }

    public static Wait portStatus(int port, int expectedStatus, final WaitStrategy waitStrategy) {
        return new RetryingWait(PortStatusWait.portStatus(port, expectedStatus), waitStrategy);
    }

    public static Wait portResponse(int port, Supplier<ResponseSpecification> expectedResponse) {
        return portResponse(port, expectedResponse, DEFAULT_WAIT);
    }

    public static Wait portResponse(int port, Supplier<ResponseSpecification> expectedResponse, final WaitStrategy waitStrategy) {
        return portResponse(port, expectedResponse, ResponseSpecificationWait.DEFAULT_PATH_DEC,waitStrategy);
    }

    public static Wait portResponse(int port, Supplier<ResponseSpecification> expectedResponse, BiFunction<String, Integer, String> pathDecorator) {
        return portResponse(port, expectedResponse, pathDecorator, DEFAULT_WAIT);
    }

    /**
     * Every portResponse overload ends here, so this is the one place where the response check is
     * built and wrapped.
     */
    public static Wait portResponse(int port, Supplier<ResponseSpecification> expectedResponse, BiFunction<String, Integer, String> pathDecorator, final WaitStrategy waitStrategy) {
        return new RetryingWait(new ResponseSpecificationWait(port, expectedResponse, pathDecorator), waitStrategy);
    }
}
