/*
 * Adds a weight filter to the issues query from the first string value. A not-equals operation
 * puts it in the negated filter input, and every other operation puts it in the main query.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class WeightFilterBuilder extends FilterBuilder {

    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        // Nothing is added when the filter has no string value. The weight is passed on as the raw
        // string.
        extractFirstStringValue(value).ifPresent(weight -> {
            if (isNotEqualsOperation(value)) {
                notBuilder.weight(weight);
            } else {
                builder.weight(weight);
            }
        });
    }
}
