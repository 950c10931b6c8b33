package net.ixralia.repository.provider;

import net.ixralia.core.api.DataSourceType;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;

/**
 * Builds the repository implementation of T that fits a data source type.
 */
public interface IStandaloneFactory<T> {

	Class<T> factoryClass();

	DataSourceType targetRepositoryType();

	T instance(BmContext context) throws ServerFault;

}
