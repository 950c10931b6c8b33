/*
 * Hands out services by interface, built from a fixed map of constructors that each take a
 * BmContext. Each getProvider call makes a new provider whose context captures the mailbox data
 * sources set at that moment, so setMailboxDataSources must run before the first getProvider.
 */
package net.ixralia.core.rest;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.system.api.hot.upgrade.IHotUpgrade;
import net.ixralia.system.hot.upgrade.HotUpgradeService;

public class ServerSideServiceProvider {

	private static final Map<Class<?>, Function<BmContext, ?>> SERVICES = Map.of(IHotUpgrade.class,
			HotUpgradeService::new);
	private static volatile List<DataSource> mailboxDataSources = List.of();

	private final BmContext context;

	private ServerSideServiceProvider() {
		this.context = new BmContext(this, mailboxDataSources);
	}

	/**
	 * Set once at start, before any provider is asked for.
	 */
	public static void setMailboxDataSources(List<DataSource> dataSources) {
		mailboxDataSources = dataSources;
	}

	public static ServerSideServiceProvider getProvider(SecurityContext securityContext) {
		return new ServerSideServiceProvider();
	}

	public BmContext getContext() {
		return context;
	}

	public <T> T instance(Class<T> serviceClass) {
		// A class absent from SERVICES makes get return null and apply throw NullPointerException.
		return serviceClass.cast(SERVICES.get(serviceClass).apply(context));
	}

}
