/*
 * Picks the PCL cache store for each call: it looks up the hot-upgrade task registered under
 * MIGRATION_OPERATION_NAME, keeps it in a static field, and uses its status together with
 * PclCacheMigrationDoneFlag to decide. The plain Postgres store is returned when there is no task,
 * or when the task succeeded or the flag reports all done. Otherwise the hybrid migration store is
 * returned. Both stores are built on the first mailbox data source of the context.
 */
package net.ixralia.exchange.mapi.persistence.factory;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import net.ixralia.core.api.DataSourceType;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;
import net.ixralia.exchange.mapi.persistence.pclcache.MapiPCLCacheStore;
import net.ixralia.exchange.mapi.persistence.pclcache.migration.MapiPCLCachePostgresToMapDbMigrationStore;
import net.ixralia.exchange.mapi.persistence.pclcache.migration.PclCacheMigrationDoneFlag;
import net.ixralia.exchange.mapi.repository.IMapiPCLCacheStore;
import net.ixralia.repository.provider.IStandaloneFactory;
import net.ixralia.system.api.hot.upgrade.HotUpgradeTask;
import net.ixralia.system.api.hot.upgrade.HotUpgradeTaskFilter;
import net.ixralia.system.api.hot.upgrade.HotUpgradeTaskStatus;
import net.ixralia.system.api.hot.upgrade.IHotUpgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapiPCLCacheStoreFactory implements IStandaloneFactory<IMapiPCLCacheStore> {

	private static final Logger logger = LoggerFactory.getLogger(MapiPCLCacheStoreFactory.class);

	public static final String MIGRATION_OPERATION_NAME = "pcl-cache-mapdb-to-postgres";
	/**
	 * Shared by all callers. While null, each instance call queries the hot-upgrade service again.
	 * Once a task is held, the lookup is not repeated, so later status checks read this same
	 * object until resetForTests clears it.
	 */
	private static HotUpgradeTask migrationTask = null;

	@Override
	public Class<IMapiPCLCacheStore> factoryClass() {
		return IMapiPCLCacheStore.class;
	}

	@Override
	public DataSourceType targetRepositoryType() {
		return DataSourceType.POSTGRESQL;
	}

	@Override
	public IMapiPCLCacheStore instance(BmContext context) throws ServerFault {
		if (migrationTask == null) {
			migrationTask = getHotUpgrade(context);
		}
		boolean migrationNotExist = migrationTask == null;
		// The done flag is checked even when a task exists but has not reached SUCCESS, so either
		// source can end the hybrid phase.
		boolean migrationFinished = (!migrationNotExist && migrationTask.status == HotUpgradeTaskStatus.SUCCESS)
				|| PclCacheMigrationDoneFlag.get().isAllDone();
		// Example: with no task, the Postgres store is used. With a task whose status is not
		// SUCCESS and a flag that is not all done, control falls through to the hybrid store.
		if (migrationNotExist || migrationFinished) {
			return postgresStore(context);
		}
		logger.warn("Use hybride store (migrationNotExist: {}, migrationFinished: {})", migrationNotExist,
				migrationFinished);
		return hybridStore(context);
	}

	private static HotUpgradeTask getHotUpgrade(BmContext context) {
		IHotUpgrade upgrade = context.provider().instance(IHotUpgrade.class);
		List<HotUpgradeTask> list = upgrade
				.list(HotUpgradeTaskFilter.filter().operation(MIGRATION_OPERATION_NAME));
		// A null or empty list maps to null, which instance treats as "no migration". Only the
		// first matching task is considered.
		return list == null || list.isEmpty() ? null : list.getFirst();
	}

	@VisibleForTesting
	public static void resetForTests() {
		migrationTask = null;
	}

	private static MapiPCLCacheStore postgresStore(BmContext context) {
		return new MapiPCLCacheStore(context.getAllMailboxDataSource().getFirst());
	}

	private static MapiPCLCachePostgresToMapDbMigrationStore hybridStore(BmContext context) {
		return new MapiPCLCachePostgresToMapDbMigrationStore(context.getAllMailboxDataSource().getFirst());
	}

}
