/*
 * Contract for something that can be deployed, reporting its type and a file location.
 */
package welvenex.deployables;

import java.io.File;

public interface Deployable {
    DeployableType getType();

    File getPath();
}
