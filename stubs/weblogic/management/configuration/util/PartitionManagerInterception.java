// Stand-in for how the server binds its partition-manager interceptors to the partition manager:
// an hk2-extras interception binding on both, inherited by the interceptors.
package weblogic.management.configuration.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.glassfish.hk2.extras.interception.InterceptionBinder;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@InterceptionBinder
@Inherited
public @interface PartitionManagerInterception {
}
