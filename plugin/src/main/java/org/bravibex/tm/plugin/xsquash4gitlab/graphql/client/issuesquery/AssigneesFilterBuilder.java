/*
 * Maps an assignee filter value onto the issue query by passing its whole list of usernames to
 * assigneeUsername. The filter's operation is not consulted, and notBuilder is left untouched.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class AssigneesFilterBuilder extends FilterBuilder {

    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        List<String> usernames = value.getStringValues();
        builder.assigneeUsername(usernames);
    }
}
