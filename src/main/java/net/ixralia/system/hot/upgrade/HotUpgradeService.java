/*
 * Lists the tasks of one operation through the base select, building each task empty and filling
 * only its status from the single selected column.
 */
package net.ixralia.system.hot.upgrade;

import java.sql.SQLException;
import java.util.List;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.jdbc.JdbcAbstractStore;
import net.ixralia.core.rest.BmContext;
import net.ixralia.system.api.hot.upgrade.HotUpgradeTask;
import net.ixralia.system.api.hot.upgrade.HotUpgradeTaskFilter;
import net.ixralia.system.api.hot.upgrade.HotUpgradeTaskStatus;
import net.ixralia.system.api.hot.upgrade.IHotUpgrade;

/**
 * Reads the tasks that the upgrade process records in t_hot_upgrade_task.
 */
public class HotUpgradeService extends JdbcAbstractStore implements IHotUpgrade {

	private static final String SELECT = "SELECT status FROM t_hot_upgrade_task WHERE operation = ?";

	public HotUpgradeService(BmContext context) {
		// Uses the first mailbox data source; with an empty list getFirst throws
		// NoSuchElementException.
		super(context.getAllMailboxDataSource().getFirst());
	}

	@Override
	public List<HotUpgradeTask> list(HotUpgradeTaskFilter filter) {
		try {
			return select(SELECT, rs -> new HotUpgradeTask(), List.of((rs, index, task) -> {
				// valueOf needs the exact constant name; any other text throws
				// IllegalArgumentException, which passes the SQLException catch below.
				task.status = HotUpgradeTaskStatus.valueOf(rs.getString(index++));
				return index;
			}), filter.operation);
		} catch (SQLException e) {
			throw new ServerFault(e);
		}
	}

}
