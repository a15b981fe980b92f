package config;

/**
 * The parameters ContextAwareFactory hands to each object it builds.
 */
public final class Params {
}
