/*
 * The kinds of database a repository implementation can target.
 */
package net.ixralia.core.api;

public enum DataSourceType {
	POSTGRESQL
}
