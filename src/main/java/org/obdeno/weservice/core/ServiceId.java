/*
 * Type annotation whose name WeService resolves through WeServiceConfig to the service's base URL.
 */
package org.obdeno.weservice.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceId {
	public String name();
}
