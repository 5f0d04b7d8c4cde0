/*
 * Contract for supplying a Docker image: initialise, read name, tear down.
 */
package welvenex.sources;

public interface ContainerSource {
    void initialise();

    String getImageName();

    void tearDown();
}
