/*
 * Holds what services built by a provider need: the provider itself and the mailbox data sources
 * it captured when created.
 */
package net.ixralia.core.rest;

import java.util.List;

import javax.sql.DataSource;

public class BmContext {

	private final ServerSideServiceProvider provider;
	private final List<DataSource> mailboxDataSources;

	BmContext(ServerSideServiceProvider provider, List<DataSource> mailboxDataSources) {
		this.provider = provider;
		this.mailboxDataSources = mailboxDataSources;
	}

	public List<DataSource> getAllMailboxDataSource() {
		return mailboxDataSources;
	}

	public ServerSideServiceProvider provider() {
		return provider;
	}

}
