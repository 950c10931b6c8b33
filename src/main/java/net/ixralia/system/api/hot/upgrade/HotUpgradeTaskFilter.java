/*
 * Chained builder of task criteria; only the operation name is held, null until set.
 */
package net.ixralia.system.api.hot.upgrade;

public class HotUpgradeTaskFilter {

	public String operation;

	public static HotUpgradeTaskFilter filter() {
		return new HotUpgradeTaskFilter();
	}

	public HotUpgradeTaskFilter operation(String operation) {
		this.operation = operation;
		return this;
	}

}
