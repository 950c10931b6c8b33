package net.ixralia.core.context;

public class SecurityContext {

	/**
	 * The program's own identity, for work that no user asked for.
	 */
	public static final SecurityContext SYSTEM = new SecurityContext();

}
