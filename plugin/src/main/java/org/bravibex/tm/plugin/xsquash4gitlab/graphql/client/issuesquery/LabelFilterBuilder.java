/*
 * Applies a label filter by passing the full value list as labelName: NOT_EQUALS values go to the
 * negated builder, and any other operation except AT_LEAST_ONE goes to the query.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class LabelFilterBuilder extends FilterBuilder {

    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        // AT_LEAST_ONE is refused here because GitLabProjectClient handles it by running a
        // separate query for each combination.
        if (isAtLeastOneOperation(value)) {
            throw new UnsupportedOperationException("Not handled. You should build one query for each possible label value instead.");
        } else if (isNotEqualsOperation(value)) {
            handleNotEqualsOperation(value, notBuilder);
        } else {
            builder.labelName(value.getStringValues());
        }
    }

    private void handleNotEqualsOperation(SynchronisationFilterValue value, NegatedIssueFilterInput.Builder notBuilder) {
        notBuilder.labelName(value.getStringValues());
    }
}
