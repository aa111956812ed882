package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

/**
 * A global id that stands for a wildcard value rather than a real entity.
 */
public final class GitLabWildcardGlobalId<T> {

	public final String globalId;
	public final T wildcardValue;

	private GitLabWildcardGlobalId(String globalId, T wildcardValue) {
		this.globalId = globalId;
		this.wildcardValue = wildcardValue;
	}

	public static <T> GitLabWildcardGlobalId<T> of(String globalId, T wildcardValue) {
		return new GitLabWildcardGlobalId<>(globalId, wildcardValue);
	}
}
