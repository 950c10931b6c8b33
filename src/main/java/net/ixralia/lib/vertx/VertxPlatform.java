package net.ixralia.lib.vertx;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VertxPlatform {

	private static final Logger logger = LoggerFactory.getLogger(VertxPlatform.class);

	/**
	 * Deploys the verticle of every registered IVerticleFactory once, as a worker when the factory
	 * says so.
	 */
	public static Future<Void> deployVerticles(Vertx vertx) {
		List<Future<String>> deployments = new ArrayList<>();
		for (IVerticleFactory factory : ServiceLoader.load(IVerticleFactory.class)) {
			logger.info("Deploying {}", factory.getClass().getName());
			deployments.add(vertx.deployVerticle(factory.newInstance(), new DeploymentOptions()
					.setThreadingModel(factory.isWorker() ? ThreadingModel.WORKER : ThreadingModel.EVENT_LOOP)));
		}
		return Future.all(deployments).mapEmpty();
	}

	/**
	 * Every delay milliseconds, runs the handler with the timer id off the event loop.
	 */
	public static long executeBlockingPeriodic(Vertx vertx, long delay, Handler<Long> handler) {
		return vertx.setPeriodic(delay, timerId -> vertx.executeBlocking(() -> {
			handler.handle(timerId);
			return null;
		}, false));
	}

}
