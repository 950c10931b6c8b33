/*
 * Wires the mailbox data source into the service provider before deploying every registered
 * verticle, so services built during deployment already see it; the core is marked running only
 * after all deployments succeed, and any failure is logged and Vert.x closed.
 */
package net.ixralia.core;

import io.vertx.core.Vertx;

import java.util.List;

import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.system.api.SystemState;
import net.ixralia.system.state.StateContext;

import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the back end: its one argument is the JDBC URL of the mailbox PostgreSQL database.
 */
public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(args[0]);
		ServerSideServiceProvider.setMailboxDataSources(List.of(ds));
		Vertx vertx = Vertx.vertx();
		VertxPlatform.deployVerticles(vertx).onSuccess(v -> {
			StateContext.setState(SystemState.CORE_STATE_RUNNING);
			logger.info("Core is running");
		}).onFailure(e -> {
			logger.error("Start failed", e);
			vertx.close();
		});
	}

}
