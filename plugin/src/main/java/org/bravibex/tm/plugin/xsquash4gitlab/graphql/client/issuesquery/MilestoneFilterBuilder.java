/*
 * Applies a milestone filter, sending NOT_EQUALS values to the negated builder and every other
 * operation to the query. In both cases a lone value that names a wildcard constant is sent as a
 * wildcard ID, and anything else is sent as a list of milestone titles.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedMilestoneWildcardId;

final class MilestoneFilterBuilder extends FilterBuilder {

    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        if (isNotEqualsOperation(value)) {
            handleNotEqualsOperation(notBuilder, value.getStringValues());
        } else if (value.getStringValues().size() == 1 && isWildcardId(value.getStringValues().get(0))) {
            builder.milestoneWildcardId(MilestoneWildcardId.valueOf(value.getStringValues().get(0)));
        } else {
            builder.milestoneTitles(value.getStringValues());
        }
    }

    /**
     * Uses NegatedMilestoneWildcardId rather than MilestoneWildcardId, so here a value counts as a
     * wildcard only if it names a constant of the negated enum. A value that exists only in the
     * positive enum is sent as a title.
     */
    private void handleNotEqualsOperation(NegatedIssueFilterInput.Builder notBuilder, List<String> values) {
        if (values.size() == 1 && isNegatedWildcardId(values.get(0))) {
            notBuilder.milestoneWildcardId(NegatedMilestoneWildcardId.valueOf(values.get(0)));
        } else {
            notBuilder.milestoneTitle(values);
        }
    }

    private boolean isNegatedWildcardId(String candidate) {
        return NegatedMilestoneWildcardId.safeValueOf(candidate) != NegatedMilestoneWildcardId.$UNKNOWN;
    }

    private boolean isWildcardId(String candidate) {
        return MilestoneWildcardId.safeValueOf(candidate) != MilestoneWildcardId.$UNKNOWN;
    }
}
