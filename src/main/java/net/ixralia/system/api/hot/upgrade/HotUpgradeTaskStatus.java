/*
 * Task outcomes; HotUpgradeService maps stored status text onto these by name.
 */
package net.ixralia.system.api.hot.upgrade;

public enum HotUpgradeTaskStatus {
	PLANNED, FAILURE, SUCCESS
}
