/*
 * Routes PCL cache reads and writes for a mailbox between the PostgreSQL store and the shared
 * MapDB store, according to PclCacheMigrationDoneFlag. The flag is checked again on every call, so
 * a mailbox stops using MapDB as soon as it, or the whole migration, is marked done. get and
 * contains share readWithMapDbFallback and differ only in the predicate that decides when a
 * PostgreSQL answer counts as a miss.
 */
package net.ixralia.exchange.mapi.persistence.pclcache.migration;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.sql.DataSource;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.persistence.pclcache.MapiPCLCacheStore;
import net.ixralia.exchange.mapi.repository.IMapiPCLCacheStore;

/**
 * While the migration of a mailbox is not done, data is written on both
 * stores, and read from PostgreSQL with a fallback on MapDB.
 * 
 * Once the migration is done, only PostgreSQL is used.
 */
public class MapiPCLCachePostgresToMapDbMigrationStore implements IMapiPCLCacheStore {

	private MapiPCLCacheStore postgresStore;
	private MapiPCLCacheMapDbStore mapDbStore;

	public MapiPCLCachePostgresToMapDbMigrationStore(DataSource ds) {
		postgresStore = new MapiPCLCacheStore(ds);
		mapDbStore = MapiPCLCacheMapDbStore.get();
	}

	@Override
	public void store(UUID mailbox, Long key, MapiPCLCacheEntry entry) throws ServerFault {
		writeInStore(mailbox, store -> store.store(mailbox, key, entry));
	}

	@Override
	public MapiPCLCacheEntry get(UUID mailbox, Long key) throws ServerFault {
		// A null entry from PostgreSQL is treated as a miss and the lookup is repeated on MapDB.
		return readWithMapDbFallback(mailbox, b -> b == null, store -> store.get(mailbox, key));
	}

	@Override
	public boolean contains(UUID mailbox, Long key) throws ServerFault {
		// Falls back only when PostgreSQL answers false; a true answer is returned without
		// touching MapDB.
		return readWithMapDbFallback(mailbox, b -> !b, store -> store.contains(mailbox, key));
	}

	@Override
	public void delete(UUID mailbox, Long key) {
		writeInStore(mailbox, store -> store.delete(mailbox, key));
	}

	private void writeInStore(UUID user, Consumer<IMapiPCLCacheStore> consumer) {
		// Either the user's own flag or the global flag is enough to skip MapDB.
		boolean done = PclCacheMigrationDoneFlag.get().isDone(user)
				|| PclCacheMigrationDoneFlag.get().isAllDone();
		if (done) {
			consumer.accept(postgresStore);
		} else {
			/*
			 * store on mapdb too while the user migration is not marked as done
			 */
			consumer.accept(postgresStore);
			consumer.accept(mapDbStore);
		}
	}

	private <T> T readWithMapDbFallback(UUID user, Predicate<T> fallbackPredicate,
			Function<IMapiPCLCacheStore, T> function) {

		boolean done = PclCacheMigrationDoneFlag.get().isDone(user)
				|| PclCacheMigrationDoneFlag.get().isAllDone();

		T result = null;
		if (done) {
			result = function.apply(postgresStore);
		} else {
			result = function.apply(postgresStore);
			if (fallbackPredicate.test(result)) {
				result = function.apply(mapDbStore);
			}
		}

		return result;
	}

}
