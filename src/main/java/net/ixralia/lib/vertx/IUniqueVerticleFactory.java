package net.ixralia.lib.vertx;

/**
 * Marks a verticle factory whose verticle is deployed once only.
 */
public interface IUniqueVerticleFactory {

}
