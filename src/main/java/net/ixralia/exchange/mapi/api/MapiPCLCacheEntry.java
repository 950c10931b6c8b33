/*
 * Mutable holder for one cache entry, with a no-argument constructor and setters for building it
 * field by field, and an all-field constructor for building it in one call.
 */
package net.ixralia.exchange.mapi.api;

import java.util.UUID;

/**
 * One predecessor change list entry: when it was modified, and the change key (server replica
 * guid and version) with its size in bytes.
 */
public class MapiPCLCacheEntry {

	private long modificationNanos;
	private UUID serverReplicaGuid;
	/**
	 * Held as a full long, though only changekeySize minus 16 of its bytes belong to the change
	 * key.
	 */
	private long version;
	/**
	 * Size 22 covers the 16-byte guid plus 6 version bytes; the MapDb store test shows only those
	 * low six version bytes coming back.
	 */
	private int changekeySize;

	public MapiPCLCacheEntry() {
	}

	public MapiPCLCacheEntry(long modificationNanos, UUID serverReplicaGuid, long version, int changekeySize) {
		this.modificationNanos = modificationNanos;
		this.serverReplicaGuid = serverReplicaGuid;
		this.version = version;
		this.changekeySize = changekeySize;
	}

	public long getModificationNanos() {
		return modificationNanos;
	}

	public void setModificationNanos(long modificationNanos) {
		this.modificationNanos = modificationNanos;
	}

	public UUID getServerReplicaGuid() {
		return serverReplicaGuid;
	}

	public void setServerReplicaGuid(UUID serverReplicaGuid) {
		this.serverReplicaGuid = serverReplicaGuid;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public int getChangekeySize() {
		return changekeySize;
	}

	public void setChangekeySize(int changekeySize) {
		this.changekeySize = changekeySize;
	}

}
