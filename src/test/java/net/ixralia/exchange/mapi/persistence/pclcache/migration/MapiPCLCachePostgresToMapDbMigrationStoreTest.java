/*
 * Walks the hybrid store through three phases for one mailbox. Before the mailbox is flagged done,
 * store and delete reach both Postgres and MapDb and reads find MapDb-only entries; once flagged
 * done, reads ignore MapDb and writes go to Postgres only; with only the all-done flag, delete
 * leaves MapDb untouched. The finally block clears both flags, restores the flag directory and
 * removes what each store kept.
 */
package net.ixralia.exchange.mapi.persistence.pclcache.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.persistence.PclTestSupport;
import net.ixralia.exchange.mapi.persistence.pclcache.MapiPCLCacheStore;

import org.junit.jupiter.api.Test;

class MapiPCLCachePostgresToMapDbMigrationStoreTest {

	@Test
	void bothStoresUntilTheMailboxIsDoneThenPostgresOnly() throws Exception {
		MapiPCLCachePostgresToMapDbMigrationStore hybrid = new MapiPCLCachePostgresToMapDbMigrationStore(
				PclTestSupport.dataSource());
		MapiPCLCacheStore postgres = new MapiPCLCacheStore(PclTestSupport.dataSource());
		MapiPCLCacheMapDbStore mapDb = MapiPCLCacheMapDbStore.get();
		PclCacheMigrationDoneFlag flags = PclCacheMigrationDoneFlag.get();
		UUID mailbox = UUID.randomUUID();
		MapiPCLCacheEntry entry = new MapiPCLCacheEntry(1, UUID.randomUUID(), 2, 22);
		try {
			hybrid.store(mailbox, 1L, entry);
			assertTrue(postgres.contains(mailbox, 1L) && mapDb.contains(mailbox, 1L));
			hybrid.delete(mailbox, 1L);
			assertFalse(postgres.contains(mailbox, 1L) || mapDb.contains(mailbox, 1L));
			// Written to MapDb alone, so a hit through the hybrid must come from MapDb.
			mapDb.store(mailbox, 2L, entry);
			assertEquals(PclTestSupport.fields(entry), PclTestSupport.fields(hybrid.get(mailbox, 2L)));
			assertTrue(hybrid.contains(mailbox, 2L));

			flags.markAsDone(mailbox);
			assertNull(hybrid.get(mailbox, 2L));
			assertFalse(hybrid.contains(mailbox, 2L));
			hybrid.store(mailbox, 3L, entry);
			assertTrue(postgres.contains(mailbox, 3L));
			assertFalse(mapDb.contains(mailbox, 3L));

			// Clearing the mailbox flag first shows the all-done flag alone keeps the hybrid off
			// MapDb.
			flags.unflagIsDone(mailbox);
			flags.markAsAllDone();
			hybrid.delete(mailbox, 2L);
			assertTrue(mapDb.contains(mailbox, 2L));
			assertFalse(hybrid.contains(mailbox, 2L));
		} finally {
			flags.unflagIsDone(mailbox);
			flags.unflagAsAllDone();
			Files.createDirectories(PclCacheMigrationDoneFlag.ROOT);
			postgres.delete(mailbox, 3L);
			PclTestSupport.removeMapDb(mailbox);
		}
	}

}
