/*
 * Reduces label query results, for a project or a group, to a plain list of label titles. A null
 * project or group, labels object or node list gives an empty list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectLabelsQuery;

public class GitLabLabelConverter {

	public static List<String> convertProjectLabels(
		GetProjectLabelsQuery.Data projectLabelsData
	) {
		// Keeps the nodes in response order. Duplicate titles are not removed.
		List<GetProjectLabelsQuery.Node> nodes = Optional
			.ofNullable(projectLabelsData.project())
			.map(GetProjectLabelsQuery.Project::labels)
			.map(GetProjectLabelsQuery.Labels::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream().map(GitLabLabelConverter::convertOneProjectLabel).collect(Collectors.toList());
	}

	/**
	 * Only the title survives, so any other field of the node is dropped at this point.
	 */
	private static String convertOneProjectLabel(final GetProjectLabelsQuery.Node node) {
		return node.title();
	}

	public static List<String> convertGroupLabels(
		GetGroupLabelsQuery.Data groupLabelsData
	) {
		// Same handling as the project variant, starting from groupLabelsData.group().
		List<GetGroupLabelsQuery.Node> nodes = Optional
			.ofNullable(groupLabelsData.group())
			.map(GetGroupLabelsQuery.Group::labels)
			.map(GetGroupLabelsQuery.Labels::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream().map(GitLabLabelConverter::convertOneGroupLabel).collect(Collectors.toList());
	}

	private static String convertOneGroupLabel(final GetGroupLabelsQuery.Node node) {
		return node.title();
	}

	/**
	 * Throws even when reached through reflection, so no instance can exist.
	 */
	private GitLabLabelConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
