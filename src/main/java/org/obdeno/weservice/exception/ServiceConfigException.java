/*
 * Unchecked exception WeService throws when annotations, base URL or request method are
 * misconfigured.
 */
package org.obdeno.weservice.exception;

public class ServiceConfigException extends RuntimeException {

	private static final long serialVersionUID = -8812112338842185672L;

	public ServiceConfigException(String msg) {
		super(msg);
	}
}
