package welvenex.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inject a container by name from the test's container bindings, found in
 * its {@link welvenex.container.Cluster}
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectContainer {
    /**
     * Name of the container binding
     * @return name
     */
    String name();
}
