/*
 * Sets the query's author filter to the first string value only, and ignores any later values. An
 * empty value list leaves the query without an author filter. The operation is not consulted, and
 * notBuilder is left untouched.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class AuthorFilterBuilder extends FilterBuilder {
    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        Optional<String> firstUsername = extractFirstStringValue(value);
        firstUsername.ifPresent(builder::authorUsername);
    }
}
