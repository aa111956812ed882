/*
 * Applies a state filter to the issues query. The first string value is upper-cased and used as
 * the IssuableState constant, so "opened" selects OPENED. The operation and the negated builder
 * are not read.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IssuableState;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class StateFilterBuilder extends FilterBuilder {

    /**
     * A value with no matching constant makes valueOf throw IllegalArgumentException. With no
     * string value, the query is left unchanged.
     */
    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        // The value is a raw GitLab state: opened, closed or all.
        extractFirstStringValue(value).ifPresent(state -> builder.state(IssuableState.valueOf(state.toUpperCase())));
    }
}
