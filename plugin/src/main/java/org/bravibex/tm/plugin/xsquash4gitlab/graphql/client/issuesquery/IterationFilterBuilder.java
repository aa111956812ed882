/*
 * Applies an iteration filter only for the AT_LEAST_ONE and NOT_EQUALS operations, writing to the
 * query or to the negated builder respectively, and throws for any other operation. A lone value
 * that names an IterationWildcardId constant is sent as a wildcard; anything else is sent as a
 * list of iteration IDs.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class IterationFilterBuilder extends FilterBuilder {

    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        if (isAtLeastOneOperation(value)) {
            if (isWildcardId(value.getStringValues())) {
                builder.iterationWildcardId(IterationWildcardId.safeValueOf(value.getStringValues().get(0)));
            } else {
                builder.iterationIds(value.getStringValues());
            }
        } else if (isNotEqualsOperation(value)) {
            if (isWildcardId(value.getStringValues())) {
                notBuilder.iterationWildcardId(IterationWildcardId.safeValueOf(value.getStringValues().get(0)));
            } else {
                notBuilder.iterationId(value.getStringValues());
            }
        } else {
            throw new UnsupportedOperationException("Not handled");
        }
    }

    /**
     * True only for exactly one value that safeValueOf maps to a known constant. For example, two
     * values, or one unrecognised value, are sent as IDs, and an empty list is passed on
     * unchanged.
     */
    private boolean isWildcardId(List<String> candidate) {
        return candidate.size() == 1 && IterationWildcardId.safeValueOf(candidate.get(0)) != IterationWildcardId.$UNKNOWN;
    }
}
