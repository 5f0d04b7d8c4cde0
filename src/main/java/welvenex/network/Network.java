package welvenex.network;

import welvenex.naming.Name;

/**
 * A Docker network that a container joins besides its cluster's bridge network.
 */
public interface Network {

    /**
     * Name of the network, used to connect and disconnect containers
     *
     * @return Network name
     */
    Name getName();

}
