/*
 * Checks the orphan cleaner on a random replica: setUp adds a t_container_item row with id -1 and
 * one cache row for -1, and tearDown closes Vert.x, resets the core to starting and deletes the
 * replica's rows. One test shows the periodic verticle deleting nothing while the core starts and,
 * once running, bringing the count back to 1 each interval; the other shows cleanOrphan deleting
 * at most 1000 rows per call.
 */
package net.ixralia.exchange.mapi.persistence.pclcache;

import static net.ixralia.exchange.mapi.persistence.PclTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;

import java.util.UUID;

import net.ixralia.exchange.mapi.persistence.PclTestSupport;
import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.system.api.SystemState;
import net.ixralia.system.state.StateContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CleanPclOrphanVerticleTest {

	/**
	 * generate_series adds one row per i from the third to the fourth parameter, inclusive; 1 to
	 * 1001 gives 1001 rows.
	 */
	private static final String INSERT_PCL = "INSERT INTO t_mapi_pclcache SELECT ?, i, 0, ?, 0, 22 FROM generate_series(?::bigint, ?) i";
	private static final String COUNT_PCL = "SELECT count(*) FROM t_mapi_pclcache WHERE replica_guid = ?";
	private final UUID replica = UUID.randomUUID();
	private Vertx vertx;

	@BeforeEach
	void setUp() throws Exception {
		sql("INSERT INTO t_container_item (id) VALUES (?) ON CONFLICT DO NOTHING", -1L);
		sql(INSERT_PCL, replica, replica, -1L, -1L);
		vertx = Vertx.vertx();
	}

	@AfterEach
	void tearDown() throws Exception {
		vertx.close().toCompletionStage().toCompletableFuture().get();
		StateContext.setState(SystemState.CORE_STATE_STARTING);
		sql("DELETE FROM t_mapi_pclcache WHERE replica_guid = ?", replica);
	}

	@Test
	void orphansGoEveryIntervalOnceTheCoreRuns() throws Exception {
		VertxPlatform.deployVerticles(vertx).toCompletionStage().toCompletableFuture().get();
		assertEquals(1, vertx.deploymentIDs().size());
		sql(INSERT_PCL, replica, replica, 1L, 2L);
		vertx.deployVerticle(new CleanPclOrphanVerticle(100),
				new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER)).toCompletionStage()
				.toCompletableFuture().get();

		// Half a second spans five 100 ms intervals; the count must still be 3 because the core is
		// still starting.
		Thread.sleep(500);
		assertEquals(3, sql(COUNT_PCL, replica));
		StateContext.setState(SystemState.CORE_STATE_RUNNING);
		awaitCount(1);
		sql(INSERT_PCL, replica, replica, 3L, 3L);
		awaitCount(1);
	}

	@Test
	void onePassDeletesAtMostAThousandOrphans() throws Exception {
		MapiPCLCacheStore store = new MapiPCLCacheStore(PclTestSupport.dataSource());
		sql(INSERT_PCL, replica, replica, 1L, 1001L);
		assertEquals(1000, store.cleanOrphan());
		assertEquals(1, store.cleanOrphan());
		assertEquals(1, sql(COUNT_PCL, replica));
	}

	private void awaitCount(long expected) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then asserts so a timeout fails
		// showing the real count.
		for (int i = 0; i < 100 && sql(COUNT_PCL, replica) != expected; i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, sql(COUNT_PCL, replica));
	}

}
