/*
 * Checked exception for server-side business errors; WeService's request helpers rethrow it as is
 * rather than wrapping it.
 */
package org.obdeno.weservice.exception;

/**
 * 服务端业务异常
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = -8812112338842185672L;

	public ServerException(String msg) {
		super(msg);
	}
}
