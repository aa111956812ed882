package org.bravibex.tm.plugin.xsquash4gitlab.converter;

/**
 * Reads one property of a generated GraphQL type whose type is a custom scalar.
 */
@FunctionalInterface
public interface ObjectPropertyExtractor<T> {
	Object extract(T entity);
}
