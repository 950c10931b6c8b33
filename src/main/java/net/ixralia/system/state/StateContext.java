package net.ixralia.system.state;

import net.ixralia.system.api.SystemState;

/**
 * The state of the core, starting until the start has deployed everything.
 */
public class StateContext {

	private static volatile SystemState state = SystemState.CORE_STATE_STARTING;

	public static SystemState getState() {
		return state;
	}

	public static void setState(SystemState newState) {
		state = newState;
	}

}
