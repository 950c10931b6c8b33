/*
 * Cache of entries keyed by a replica guid and a global counter: store writes one, get and
 * contains read it back, delete removes it.
 */
package net.ixralia.exchange.mapi.repository;

import java.util.UUID;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;

public interface IMapiPCLCacheStore {

	void store(UUID replicaGuid, Long globalCounter, MapiPCLCacheEntry entry) throws ServerFault;

	/**
	 * @return the entry, or null when there is none
	 */
	MapiPCLCacheEntry get(UUID replicaGuid, Long globalCounter) throws ServerFault;

	boolean contains(UUID replicaGuid, Long globalCounter) throws ServerFault;

	void delete(UUID replicaGuid, Long globalCounter);

}
