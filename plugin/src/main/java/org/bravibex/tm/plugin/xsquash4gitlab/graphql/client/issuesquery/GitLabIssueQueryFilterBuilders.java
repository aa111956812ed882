/*
 * Turns a list of synchronisation filter values into GraphQL issue-query filters. A static table
 * maps each filter id to its FilterBuilder. appendFilters looks up each value, lets its builder
 * write into the query or into a shared negated-filter builder, and then attaches that negated
 * input once at the end, and only if some field was set. Unknown or unregistered ids stop the
 * whole process with an exception.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.Xsquash4GitLabConfigurationException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

public class GitLabIssueQueryFilterBuilders {

    /**
     * This is a static struct that associates each {@link
     * org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId} to a filter
     * builder.
     *
     * FIXME this is error prone (easy to omit to declare a binding).
     * Suggestion: use a fluent builder like <code>.register(SynchronisationFilterValueId.AUTHOR, new AuthorFilterBuilder)</code>
     */
    private static final Map<SynchronisationFilterValueId, FilterBuilder> registeredBuilders;

    static {
        // A constant of the enum with no put here has no builder and is rejected by getFilterId.
        registeredBuilders = new EnumMap<>(SynchronisationFilterValueId.class);
        registeredBuilders.put(SynchronisationFilterValueId.AUTHOR, new AuthorFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.ASSIGNEES, new AssigneesFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.TITLE_AND_DESCRIPTION, new TitleAndDescriptionFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.WEIGHT, new WeightFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.STATE, new StateFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.EPIC, new EpicFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.MILESTONE, new MilestoneFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.LABEL, new LabelFilterBuilder());
        registeredBuilders.put(SynchronisationFilterValueId.ITERATION, new IterationFilterBuilder());
    }

    /**
     * Configure GraphQL filters from XSquash filter values.
     */
    public static <B> void appendFilters(IssuesQueryBuilderAdapter<B> builder, List<SynchronisationFilterValue> filterValues) {
        // One negated builder is shared by all filter values, so every negated filter ends up in a
        // single not input.
        NegatedIssueFilterInput.Builder notBuilder = NegatedIssueFilterInput.builder();
        // Values are applied in list order. An empty list sets no filters and no not input.
        filterValues.forEach(filterValue -> {
            SynchronisationFilterValueId filterId = getFilterId(filterValue);
            FilterBuilder filterVisitor = registeredBuilders.get(filterId);
            filterVisitor.appendFilter(filterValue, builder, notBuilder);
        });
        // This must run after the loop, because the not input is built from whatever the builders
        // wrote into it.
        appendNotFilterIfUsed(notBuilder, builder);
    }

    /**
     * Append the <code>not</code> key on the query if any negated filter has been set on
     * the not builder.
     */
    private static <B> void appendNotFilterIfUsed(NegatedIssueFilterInput.Builder notBuilder, IssuesQueryBuilderAdapter<B> parentBuilder) {
        NegatedIssueFilterInput builtInput = notBuilder.build();
        if (isNegatedIssueFilterInputUsed(builtInput)) {
            parentBuilder.not(builtInput);
        }
    }

    /**
     * Only the fields listed here are checked. A negated field that a builder sets but that is
     * missing from this list would not cause the not input to be attached.
     */
    private static boolean isNegatedIssueFilterInputUsed(NegatedIssueFilterInput builtInput) {
        return Stream.of(
            builtInput.assigneeId(),
            builtInput.assigneeUsernames(),
            builtInput.authorUsername(),
            builtInput.epicId(),
            builtInput.iids(),
            builtInput.iterationId(),
            builtInput.iterationWildcardId(),
            builtInput.labelName(),
            builtInput.milestoneTitle(),
            builtInput.milestoneWildcardId(),
            builtInput.myReactionEmoji(),
            builtInput.releaseTag(),
            builtInput.types(),
            builtInput.weight()
        ).anyMatch(Objects::nonNull);
    }

    /**
     * Convert String id from {@link SynchronisationFilterValue#getId()} to
     * {@link SynchronisationFilterValueId}.
     * Also checks if this id is associated to a registered ID.
     */
    private static SynchronisationFilterValueId getFilterId(SynchronisationFilterValue filterValue) {
        // Enum.valueOf throws IllegalArgumentException when the id string matches no constant, and
        // NullPointerException when the id is null, so those failures happen before the
        // registration check.
        SynchronisationFilterValueId filterId = SynchronisationFilterValueId.valueOf(filterValue.getId());
        if (!registeredBuilders.containsKey(filterId)) {
            throw new Xsquash4GitLabConfigurationException("Unhandled filter type " + filterId.name());
        }
        return filterId;
    }

    private GitLabIssueQueryFilterBuilders() {
        // Throwing here makes even reflective construction fail; the class is used only through
        // its static members.
        throw new IllegalStateException("This class is not meant to be instantiated.");
    }
}
