package net.ixralia.lib.vertx;

import io.vertx.core.Verticle;

/**
 * Registered in META-INF/services, deployed by VertxPlatform at start.
 */
public interface IVerticleFactory {

	boolean isWorker();

	Verticle newInstance();

}
