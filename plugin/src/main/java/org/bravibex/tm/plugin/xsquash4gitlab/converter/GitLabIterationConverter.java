/*
 * Converts iteration query results into ID and title references for a project, for a group
 * together with its descendant groups, or for a single group. For the group-with-descendants case,
 * it also records the end cursor of each group's iteration page, keyed by the group's full path.
 * That cursor is returned alongside the converted first page in GroupIterationsFirstPageResult. A
 * missing project, group, iterations object or node list is turned into an empty list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetSingleGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.GetGroupIterations;

public class GitLabIterationConverter {

	public static List<GitLabNamedReferenceDto> convertProjectIterations(
		GetProjectIterationsQuery.Data projectIterationsData
	) {
		// Any null step from project to iterations to nodes gives an empty list.
		List<GetProjectIterationsQuery.Node> nodes = Optional
			.ofNullable(projectIterationsData.project())
			.map(GetProjectIterationsQuery.Project::iterations)
			.map(GetProjectIterationsQuery.Iterations::nodes)
			.orElse(Collections.emptyList());
		return nodes
			.stream()
			.map(GitLabIterationConverter::convertOneProjectIteration)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOneProjectIteration(
		final GetProjectIterationsQuery.Node node
	) {
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	/**
	 * Both the iteration list and the cursor map are derived from the same response. A group whose
	 * cursor is recorded is therefore one whose first-page iterations are already in the list.
	 */
	public static GroupIterationsFirstPageResult convertFirstPageGroupIterations(GetGroupIterationsQuery.Data data) {
		List<GitLabNamedReferenceDto> iterations = convertGroupIterations(data);
		Map<String, Optional<String>> endCursorsByGroupPath = extractEndCursorsByGroupPath(data);
		return new GroupIterationsFirstPageResult(iterations, endCursorsByGroupPath);
	}

	/**
	 * Maps each group's full path to an Optional end cursor. The cursor is empty when that group
	 * has no iterations object, no page info or no cursor. The root group is put first and each
	 * descendant after it. For example, root "a" with descendant "a/b" gives two entries, and a
	 * repeated path overwrites the earlier one.
	 */
	private static Map<String, Optional<String>> extractEndCursorsByGroupPath(GetGroupIterationsQuery.Data data) {
		Map<String, Optional<String>> result = new HashMap<>();
		// On a non-null root group, the chain from fragments() to getGroupIterations() is
		// dereferenced without checks and so must be present. Only iterations, page info and
		// cursor may be null.
		Optional.ofNullable(data.group()).ifPresent(group -> {
			final var iterations = group.fragments().getGroupIterations().iterations();
			final var endCursor = Optional.ofNullable(iterations)
				.map(GetGroupIterations.Iterations::pageInfo)
				.map(GetGroupIterations.PageInfo::endCursor);

			result.put(group.fullPath(), endCursor);
		});

		// When the root group has no descendantGroups or no node list, the map holds only the
		// root's entry.
		Optional.ofNullable(data.group())
			.map(GetGroupIterationsQuery.Group::descendantGroups)
			.map(GetGroupIterationsQuery.DescendantGroups::nodes)
			.ifPresent(descendantGroupNodes -> descendantGroupNodes.forEach(groupNode -> {
				final var iterations = groupNode.fragments().getGroupIterations().iterations();
				final var endCursor = Optional.ofNullable(iterations)
					.map(GetGroupIterations.Iterations::pageInfo)
					.map(GetGroupIterations.PageInfo::endCursor);

				result.put(groupNode.fullPath(), endCursor);
			}));

		return result;
	}

	private static List<GitLabNamedReferenceDto> convertGroupIterations(
		GetGroupIterationsQuery.Data groupIterationsData
	) {
		// The root group's own iteration nodes, with every step null-checked down to an empty
		// list.
		final List<GetGroupIterations.Node> nodes =
			Optional
				.ofNullable(groupIterationsData.group())
				.map(GetGroupIterationsQuery.Group::fragments)
				.map(GetGroupIterationsQuery.Group.Fragments::getGroupIterations)
				.map(GetGroupIterations::iterations)
				.map(GetGroupIterations.Iterations::nodes)
				.orElse(Collections.emptyList());

		// Descendant groups whose iterations or node list is null are filtered out rather than
		// failing. The remaining nodes are flattened into one stream. With no descendants at all,
		// an empty stream is used.
		final Stream<GetGroupIterations.Node> descendantNodes =
			Optional
				.ofNullable(groupIterationsData.group())
				.map(GetGroupIterationsQuery.Group::descendantGroups)
				.map(GetGroupIterationsQuery.DescendantGroups::nodes)
				.map(descendantGroupNodes -> descendantGroupNodes.stream()
					.map(GetGroupIterationsQuery.Node::fragments)
					.map(GetGroupIterationsQuery.Node.Fragments::getGroupIterations)
					.map(GetGroupIterations::iterations)
					.filter(Objects::nonNull)
					.map(GetGroupIterations.Iterations::nodes)
					.filter(Objects::nonNull)
					.flatMap(Collection::stream)
				)
			.orElse(Stream.<GetGroupIterations.Node>builder().build());

		// Root iterations come first, followed by descendants in response order. Nothing is
		// deduplicated, so an iteration returned under more than one group appears once per
		// occurrence.
		return Stream.concat(nodes.stream(), descendantNodes)
			.map(GitLabIterationConverter::convertOneGroupIteration)
			.collect(Collectors.toList());
	}

	/**
	 * Pairs the converted first page with the per-group cursors through public final fields,
	 * storing both references as given.
	 */
	public static class GroupIterationsFirstPageResult {
		public final List<GitLabNamedReferenceDto> firstPageIterations;
		public final Map<String, Optional<String>> endCursorsByGroupPath;

		public GroupIterationsFirstPageResult(final List<GitLabNamedReferenceDto> firstPageIterations, final Map<String, Optional<String>> endCursorsByGroupPath) {
			this.firstPageIterations = firstPageIterations;
			this.endCursorsByGroupPath = endCursorsByGroupPath;
		}
	}

	/**
	 * The group node type comes from the shared GetGroupIterations fragment. It therefore serves
	 * the root and descendant groups alike.
	 */
	private static GitLabNamedReferenceDto convertOneGroupIteration(
		final GetGroupIterations.Node node
	) {
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	/**
	 * Reads only the group's own iterations and records no cursors. It goes through
	 * extractNamedReference, so a null node in the list becomes a null element instead of
	 * throwing.
	 */
	public static List<GitLabNamedReferenceDto> convertSingleGroupIterations(
		GetSingleGroupIterationsQuery.Data data
	) {
		return Optional
			.ofNullable(data.group())
			.map(GetSingleGroupIterationsQuery.Group::iterations)
			.map(GetSingleGroupIterationsQuery.Iterations::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(
				n ->
					GitLabConverters.extractNamedReference(
						n,
						GetSingleGroupIterationsQuery.Node::id,
						GetSingleGroupIterationsQuery.Node::title
					)
			)
			.collect(Collectors.toList());
	}

	/**
	 * Throws even when reached through reflection, so no instance can exist.
	 */
	private GitLabIterationConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
