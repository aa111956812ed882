/*
 * Base class for the per-filter strategies that GitLabIssueQueryFilterBuilders picks by filter id.
 * Each subclass writes one filter value into the positive query builder, into the shared
 * negated-filter builder, or into neither.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

/**
 * Visitor for {@link org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId}
 * types.
 *
 * @see GitLabIssueQueryFilterBuilders#registeredBuilders
 */
abstract class FilterBuilder {
    /**
     * Called once for each filter value. The caller decides, only after all values have been
     * applied, whether notBuilder is attached to the query.
     */
    abstract <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    );

    /**
     * Returns an empty Optional when the value list is empty.
     */
    protected Optional<String> extractFirstStringValue(SynchronisationFilterValue value) {
        return value.getStringValues().stream().findFirst();
    }

    /**
     * The operation must be non-null, because equals is called on it.
     */
    protected boolean isNotEqualsOperation(SynchronisationFilterValue value) {
        return value.getOperation().equals(SynchronisationFilterValue.Operation.NOT_EQUALS);
    }

    protected boolean isAtLeastOneOperation(SynchronisationFilterValue value) {
        return value.getOperation().equals(SynchronisationFilterValue.Operation.AT_LEAST_ONE);
    }
}
