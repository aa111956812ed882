/*
 * Sets the query's epic ID from the last slash-separated segment of the first string value.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

final class EpicFilterBuilder extends FilterBuilder {

    @Override
    public <B> void appendFilter(
        SynchronisationFilterValue value,
        IssuesQueryBuilderAdapter<B> builder,
        NegatedIssueFilterInput.Builder notBuilder
    ) {
        extractEpicId(value).ifPresent(builder::epicId);
    }

    /**
     * For example, "a/b/42" gives "42". String.split drops trailing empty parts, so "a/b/42/" also
     * gives "42". A value made only of slashes splits into an empty array, and returning null from
     * map yields an empty Optional, so no epic filter is set.
     */
    private Optional<String> extractEpicId(SynchronisationFilterValue value) {
        return extractFirstStringValue(value).map(gid -> {
            String[] splitted = gid.split("/");
            if (splitted.length == 0) {
                return null;
            }
            return splitted[splitted.length - 1];
        });
    }
}
