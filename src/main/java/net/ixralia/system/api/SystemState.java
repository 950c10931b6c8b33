/*
 * Core lifecycle: starting until deployment succeeds, then running.
 */
package net.ixralia.system.api;

public enum SystemState {
	CORE_STATE_STARTING, CORE_STATE_RUNNING
}
