/*
 * Keeps one MapDB file per mailbox under ROOT, each holding a hash map from Long keys to PCL cache
 * entries, and offers it through the same store interface as the PostgreSQL store. getMapDB opens
 * a mailbox's database on first use and keeps it in MAPDB_INSTANCES until close removes it. Reads
 * and writes are synchronized on the singleton, and each write commits the transactional database
 * before returning. EntrySerializer turns each entry into a compact binary record.
 */
package net.ixralia.exchange.mapi.persistence.pclcache.migration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.repository.IMapiPCLCacheStore;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

public class MapiPCLCacheMapDbStore implements IMapiPCLCacheStore {

	/**
	 * Record layout, all big-endian: 8-byte modification nanos, 2-byte changekey size, 16-byte
	 * server replica guid, then the version in (size - 16) bytes.
	 */
	private static class EntrySerializer implements Serializer<MapiPCLCacheEntry> {
		public static final Serializer<MapiPCLCacheEntry> INST = new EntrySerializer();

		@Override
		public void serialize(DataOutput2 out, MapiPCLCacheEntry value) throws IOException {
			out.writeLong(value.getModificationNanos());
			int size = value.getChangekeySize();
			// The size is written as a short and read back as a short; it also fixes how many
			// version bytes follow the guid.
			out.writeShort(size);
			serializeUuid(out, value);
			int versionSize = size - UUID_SIZE;
			out.write(serializeLongToByte(out, value.getVersion(), versionSize));
		}

		/**
		 * Size of the server replica guid, part of the changekey size
		 */
		private static int UUID_SIZE = 16;

		private void serializeUuid(DataOutput2 out, MapiPCLCacheEntry value) throws IOException {
			out.writeLong(value.getServerReplicaGuid().getMostSignificantBits());
			out.writeLong(value.getServerReplicaGuid().getLeastSignificantBits());
		}

		/**
		 * Writes the full 8-byte long, then skips the high-order bytes and keeps only the low
		 * versionSize bytes; for a changekey size of 22, versionSize is 6, so the two high bytes
		 * are dropped and the low six are returned.
		 */
		private byte[] serializeLongToByte(DataOutput2 out, long value, int versionSize) {
			ByteBuf versionBuf = Unpooled.buffer(Long.BYTES);
			versionBuf.writeLong(value);
			versionBuf.resetReaderIndex();
			byte[] version = new byte[versionSize];
			versionBuf.skipBytes(Long.BYTES - versionSize);
			versionBuf.readBytes(version);
			return version;
		}

		/**
		 * The version is stored with only the bytes it needs (changekey size minus
		 * the guid size) and padded back to 8 bytes when read.
		 */
		@Override
		public MapiPCLCacheEntry deserialize(DataInput2 in, int available) throws IOException {
			long nano = in.readLong();
			short size = in.readShort();
			UUID serverGuid = deserializeUuid(in);
			int byteToRead = size - UUID_SIZE;
			long version = deserializeByteToLong(in, byteToRead);
			return new MapiPCLCacheEntry(nano, serverGuid, version, size);
		}

		private UUID deserializeUuid(DataInput2 in) throws IOException {
			long mostSigBits = in.readLong();
			long leastSigBits = in.readLong();
			return new UUID(mostSigBits, leastSigBits);
		}

		/**
		 * Rebuilds the long by putting Long.BYTES - byteToRead zero bytes before the stored bytes;
		 * with 6 stored bytes, 2 zero bytes go first, so the round trip gives back the written
		 * version only when its dropped high bytes were zero.
		 */
		private long deserializeByteToLong(DataInput2 in, int byteToRead) throws IOException {
			/* Pad bytes with empty byte */
			byte[] buf = new byte[byteToRead];
			in.readFully(buf);
			byte[] emptyBytes = new byte[Long.BYTES - byteToRead];
			ByteBuf byteBuf = Unpooled.buffer(Long.BYTES);
			byteBuf.writeBytes(emptyBytes);
			byteBuf.writeBytes(buf);
			return byteBuf.readLong();
		}
	}

	public static final File ROOT = new File("/var/spool/bm-mapi/pcls/");
	private static MapiPCLCacheMapDbStore INSTANCE;
	/**
	 * Concurrent map because getMapDB is public and not synchronized, so callers outside the
	 * locked methods can reach it.
	 */
	private static Map<UUID, DBAndHTreeMap> MAPDB_INSTANCES;

	static {
		// Creates the spool directory up front so DBMaker can create the per-mailbox files inside
		// it.
		ROOT.mkdirs();
		INSTANCE = new MapiPCLCacheMapDbStore();
		MAPDB_INSTANCES = new ConcurrentHashMap<>();
	}

	public static MapiPCLCacheMapDbStore get() {
		return INSTANCE;
	}

	public static record DBAndHTreeMap(DB pclsBackingStore, HTreeMap<Long, MapiPCLCacheEntry> cache) {
	}

	private MapiPCLCacheMapDbStore() {
	}

	@Override
	public synchronized void store(UUID mailbox, Long key, MapiPCLCacheEntry entry) throws ServerFault {
		// The database is opened with transactions enabled, so the put is not made durable until
		// this commit.
		getMapDB(mailbox).cache().put(key, entry);
		getMapDB(mailbox).pclsBackingStore().commit();
	}

	@Override
	public synchronized MapiPCLCacheEntry get(UUID mailbox, Long key) throws ServerFault {
		return getMapDB(mailbox).cache().get(key);
	}

	@Override
	public synchronized boolean contains(UUID mailbox, Long key) throws ServerFault {
		return getMapDB(mailbox).cache().containsKey(key);
	}

	@Override
	public synchronized void delete(UUID mailbox, Long key) {
		getMapDB(mailbox).cache().remove(key);
		getMapDB(mailbox).pclsBackingStore().commit();
	}

	public void close(UUID mailbox) {
		// Locks on the store, as the reads and writes do, so none of them gets a closed database.
		synchronized (this) {
			// Closes the map before its database and only then drops the entry, so a later
			// getMapDB reopens the file instead of handing out closed handles; if no database was
			// open yet, getMapDB opens one first.
			getMapDB(mailbox).cache().close();
			getMapDB(mailbox).pclsBackingStore().close();
			MAPDB_INSTANCES.remove(mailbox);
		}
	}

	public DBAndHTreeMap getMapDB(UUID mailboxUid) {
		// computeIfAbsent opens each mailbox's file at most once while its entry stays in the map;
		// the file name comes from the mailbox uid and the file holds one map named pcls.
		return MAPDB_INSTANCES.computeIfAbsent(mailboxUid, userUid -> {
			DB db = DBMaker.fileDB(new File(ROOT, "pcl_" + userUid.toString() + ".mapdb")) //
					.fileMmapEnable() //
					.fileMmapPreclearDisable() //
					.cleanerHackEnable() //
					.checksumHeaderBypass() //
					.transactionEnable() //
					.make(); //
			HTreeMap<Long, MapiPCLCacheEntry> cache = db.hashMap("pcls") //
					.keySerializer(Serializer.LONG) //
					.valueSerializer(EntrySerializer.INST) //
					.createOrOpen();
			return new DBAndHTreeMap(db, cache);
		});
	}

}
