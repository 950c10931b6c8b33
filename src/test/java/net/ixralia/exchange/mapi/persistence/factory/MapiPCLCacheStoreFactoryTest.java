/*
 * Checks which store the factory returns as the migration task and the done flag change: an
 * unrelated planned task gives the Postgres store, a planned migration task gives the hybrid store
 * unless all mailboxes are flagged done, and a successful task gives the Postgres store once the
 * factory's state is reset.
 */
package net.ixralia.exchange.mapi.persistence.factory;

import static net.ixralia.exchange.mapi.persistence.PclTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.BmContext;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.exchange.mapi.persistence.PclTestSupport;
import net.ixralia.exchange.mapi.persistence.pclcache.MapiPCLCacheStore;
import net.ixralia.exchange.mapi.persistence.pclcache.migration.MapiPCLCachePostgresToMapDbMigrationStore;
import net.ixralia.exchange.mapi.persistence.pclcache.migration.PclCacheMigrationDoneFlag;

import org.junit.jupiter.api.Test;

class MapiPCLCacheStoreFactoryTest {

	private static final String INSERT_TASK = "INSERT INTO t_hot_upgrade_task (operation, status) VALUES (?, ?)";

	@Test
	void hybridStoreOnlyWhileTheMigrationTaskIsUnfinished() throws Exception {
		PclTestSupport.dataSource();
		// The context captures the data source that dataSource() just registered, so that call
		// must come first.
		BmContext context = ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).getContext();
		MapiPCLCacheStoreFactory factory = new MapiPCLCacheStoreFactory();
		try {
			sql(INSERT_TASK, "another-operation", "PLANNED");
			assertInstanceOf(MapiPCLCacheStore.class, factory.instance(context));

			sql(INSERT_TASK, MapiPCLCacheStoreFactory.MIGRATION_OPERATION_NAME, "PLANNED");
			assertInstanceOf(MapiPCLCachePostgresToMapDbMigrationStore.class, factory.instance(context));
			PclCacheMigrationDoneFlag.get().markAsAllDone();
			assertInstanceOf(MapiPCLCacheStore.class, factory.instance(context));
			PclCacheMigrationDoneFlag.get().unflagAsAllDone();

			// Sets every task, the migration one included, to SUCCESS.
			sql("UPDATE t_hot_upgrade_task SET status = ?", "SUCCESS");
			MapiPCLCacheStoreFactory.resetForTests();
			assertInstanceOf(MapiPCLCacheStore.class, factory.instance(context));
		} finally {
			MapiPCLCacheStoreFactory.resetForTests();
			PclCacheMigrationDoneFlag.get().unflagAsAllDone();
			// Puts ROOT back as a directory and empties the task table, so no flag or task carries
			// into other tests.
			Files.createDirectories(PclCacheMigrationDoneFlag.ROOT);
			sql("DELETE FROM t_hot_upgrade_task");
		}
	}

}
