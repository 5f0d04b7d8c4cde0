/*
 * Host queries wrapped as Hystrix executables; disk info comes back as an Optional, so callers
 * must handle the case where it is absent.
 */
package welvenex.docker;

import com.github.dockerjava.api.model.Info;
import com.github.dockerjava.api.model.Version;
import com.netflix.hystrix.HystrixExecutable;

import java.util.Optional;

public interface InfoFacade {
    HystrixExecutable<Info> systemInfo();

    HystrixExecutable<Version> versionInfo();

    HystrixExecutable<Optional<Disk>> diskInfo();
}
