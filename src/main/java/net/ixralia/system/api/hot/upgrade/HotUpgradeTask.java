package net.ixralia.system.api.hot.upgrade;

/**
 * One upgrade step that runs while the server is up, as the upgrade process recorded it.
 */
public class HotUpgradeTask {

	public HotUpgradeTaskStatus status;

}
