/*
 * Entry point that groups the host details with facades for info, images, containers and networks.
 */
package welvenex.docker;

public interface DockerFacade {
    DockerHost hostInfo();

    InfoFacade info();

    ImageFacade images();

    ContainerFacade containers();

    NetworkingFacade networks();
}
