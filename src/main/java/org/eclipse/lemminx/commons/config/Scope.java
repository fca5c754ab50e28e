package org.eclipse.lemminx.commons.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because ConfigurationField finds this annotation by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Scope {

	/**
	 * Scope to determine if the attribute has to be retrieved for every single
	 * resource or if it requires to simply be notified upon changes.
	 */
	public ConfigurationScope value();

}
