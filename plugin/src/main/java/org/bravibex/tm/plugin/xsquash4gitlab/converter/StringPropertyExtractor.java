package org.bravibex.tm.plugin.xsquash4gitlab.converter;

/**
 * Reads one text property of a generated GraphQL type.
 */
@FunctionalInterface
public interface StringPropertyExtractor<T> {
	String extract(T entity);
}
