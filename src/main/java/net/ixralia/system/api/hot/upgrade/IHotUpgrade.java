package net.ixralia.system.api.hot.upgrade;

import java.util.List;

public interface IHotUpgrade {

	/**
	 * The recorded tasks whose operation is the filter's.
	 */
	List<HotUpgradeTask> list(HotUpgradeTaskFilter filter);

}
