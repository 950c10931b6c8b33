/*
 * Unchecked wrapper that lets a checked failure such as SQLException leave service methods.
 */
package net.ixralia.core.api.fault;

public class ServerFault extends RuntimeException {

	public ServerFault(Throwable cause) {
		super(cause);
	}

}
