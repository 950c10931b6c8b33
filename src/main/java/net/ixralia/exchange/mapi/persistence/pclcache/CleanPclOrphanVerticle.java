/*
 * Periodically deletes PCL cache rows whose container item no longer exists. start waits one
 * interval, runs once, and then hands the same callback to a periodic blocking schedule with that
 * interval. Each run does nothing unless the system state is CORE_STATE_RUNNING; otherwise it
 * calls cleanOrphan on a blocking thread and logs the deleted count or the failure. The nested
 * Factory deploys it as a worker verticle.
 */
package net.ixralia.exchange.mapi.persistence.pclcache;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Verticle;

import java.util.concurrent.TimeUnit;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.BmContext;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.lib.vertx.IUniqueVerticleFactory;
import net.ixralia.lib.vertx.IVerticleFactory;
import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.system.api.SystemState;
import net.ixralia.system.state.StateContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanPclOrphanVerticle extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(CleanPclOrphanVerticle.class);
	/**
	 * Interval in milliseconds, five minutes by default. It serves as both the initial delay and
	 * the period, so runs fall at about T, 2T, 3T and so on.
	 */
	private final long nbMilliSecondsTimer;
	private MapiPCLCacheStore pclStore;
	private BmContext bmContext;

	public CleanPclOrphanVerticle() {
		this(TimeUnit.MINUTES.toMillis(5));
	}

	public CleanPclOrphanVerticle(long nbMilliSecondsTimer) {
		this.nbMilliSecondsTimer = nbMilliSecondsTimer;
		// Captured at construction with the system security context; getCacheStore later reads its
		// mailbox data source.
		this.bmContext = ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).getContext();
	}

	@Override
	public void start() throws Exception {
		vertx.setTimer(nbMilliSecondsTimer, timerId -> {
			execute(timerId);
			VertxPlatform.executeBlockingPeriodic(vertx, nbMilliSecondsTimer, this::execute);
		});
	}

	/**
	 * The store is built lazily on first use from the first mailbox data source and reused by
	 * every later run.
	 */
	private MapiPCLCacheStore getCacheStore() {
		if (pclStore == null) {
			pclStore = new MapiPCLCacheStore(bmContext.getAllMailboxDataSource().getFirst());
		}
		return pclStore;
	}

	private void execute(Long timerId) {

		// A run skipped here is not retried early; the next tick checks the state again.
		if (StateContext.getState() != SystemState.CORE_STATE_RUNNING) {
			return;
		}

		// Passing false asks Vert.x for unordered execution, so this job is not queued behind
		// other blocking tasks of the same context. Failures are only logged and never stop the
		// periodic schedule.
		vertx.executeBlocking(() -> {
			logger.info("Start clean orphans");
			long cleanOrphan = getCacheStore().cleanOrphan();
			logger.info("{} orphans deleted", cleanOrphan);
			return null;
		}, false).onFailure(e -> logger.warn("Clean orphans failed: {}", e.getMessage(), e));
	}

	public final static class Factory implements IVerticleFactory, IUniqueVerticleFactory {

		@Override
		public boolean isWorker() {
			return true;
		}

		@Override
		public Verticle newInstance() {
			return new CleanPclOrphanVerticle();
		}

	}

}
