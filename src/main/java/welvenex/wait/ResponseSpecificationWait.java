/*
 * Checks a container over HTTP: for the host port bound to a given container TCP port, it sends a
 * GET to a URL built by a path decorator and validates the response against a RestAssured response
 * specification. It reports a single pass or fail per call and is meant to run repeatedly under
 * RetryingWait, which is how WaitFor builds it.
 */
package welvenex.wait;

import com.github.dockerjava.api.model.Ports;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.ResponseSpecification;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.lang.invoke.MethodHandles;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResponseSpecificationWait implements Wait {

    public static final BiFunction<String, Integer, String> DEFAULT_PATH_DEC = (host, portNumber) -> String.format("http://%s:%s", host, portNumber);

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final int port;
    private final Supplier<ResponseSpecification> expectedResponse;
    private final BiFunction<String, Integer, String> pathDecorator;

    protected ResponseSpecificationWait(int port, Supplier<ResponseSpecification> expectedResponse, BiFunction<String, Integer, String> pathDecorator) {
        this.port = port;
        this.expectedResponse = expectedResponse;
        this.pathDecorator = pathDecorator;
    }

    @Override
    public WaitResult wait(DockerFacade dockerClient, Container container) {
        // The supplier is called once per check, so each attempt gets its own specification.
        final ResponseSpecification spec = expectedResponse.get();
        String ipAddress = WaitUtils.getIpAddress(container, dockerClient);
        Ports.Binding[] portBindings = WaitUtils.getPortBindings(port, container, dockerClient);
        if (portBindings == null) {
            return WaitResult.failure("Port [%s] not published", port);
        }
        // Every binding must pass: the first failing one ends the check, and an empty array passes
        // without sending a request.
        for (Ports.Binding portBinding : portBindings) {
            int externalPort = Integer.valueOf(portBinding.getHostPortSpec());
            LOG.info("Checking status [{}] -> [{}] on container [{}]", port, externalPort, container.getName());
            try {
                Response response = RestAssured.when().get(pathDecorator.apply(ipAddress, externalPort)).thenReturn();
                spec.validate(response);
            } catch (RuntimeException e) {
                return WaitResult.failure("Status on [%s] not expected: [%s]", port, e.getMessage());
            }
        }
        return WaitResult.success();
    }
}
