/*
 * Turns the data of the generated GraphQL member queries, for a project or for a group, into lists
 * of GitLabUserDto holding a username and a display name. Each public method walks the optional
 * chain down to the member nodes, then maps every node through its private per-node converter.
 * Both converters share getDisplayedName. The class holds no state and cannot be instantiated.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMembersQuery;

public class GitLabMemberConverter {

	/**
	 * Extracts the GitLab user data from GraphQL query result.
	 *
	 * @param projectMembersData
	 *            The result of the GraphQL query
	 * @return A list of the GitLab users
	 */
	public static List<GitLabUserDto> convertProjectGitLabUsers(GetProjectMembersQuery.Data projectMembersData) {
		// A null project, member connection or node list yields an empty list, but a null
		// projectMembersData itself throws NullPointerException when project() is called; the
		// group method behaves the same way.
		List<GetProjectMembersQuery.Node> nodes = Optional.ofNullable(projectMembersData.project())
			.map(GetProjectMembersQuery.Project::projectMembers)
			.map(GetProjectMembersQuery.ProjectMembers::nodes)
			.orElse(Collections.emptyList());

		return nodes.stream()
			.map(GitLabMemberConverter::convertOneProjectMember)
			.collect(Collectors.toList());
	}

	private static GitLabUserDto convertOneProjectMember(GetProjectMembersQuery.Node node) {
		// A node without a user aborts the whole conversion with a NullPointerException carrying
		// this message, so no partial list is returned.
		GetProjectMembersQuery.User user = Objects.requireNonNull(node.user(), "Received malformed project members data.");

        return new GitLabUserDto(
			user.username(),
			getDisplayedName(user.name(), user.username())
		);
	}

	/**
	 * Extracts the GitLab user data from GraphQL query result.
	 *
	 * @param groupMembersData
	 *            The result of the GraphQL query
	 * @return A list of the GitLab users
	 */
	public static List<GitLabUserDto> convertGroupGitLabUsers(GetGroupMembersQuery.Data groupMembersData) {
		List<GetGroupMembersQuery.Node> nodes = Optional.ofNullable(groupMembersData.group())
			.map(GetGroupMembersQuery.Group::groupMembers)
			.map(GetGroupMembersQuery.GroupMembers::nodes)
			.orElse(Collections.emptyList());

		return nodes.stream()
			.map(GitLabMemberConverter::convertOneGroupMember)
			.collect(Collectors.toList());
	}

	private static GitLabUserDto convertOneGroupMember(GetGroupMembersQuery.Node node) {
		GetGroupMembersQuery.User user = Objects.requireNonNull(node.user(), "Received invalid group members data.");

        return new GitLabUserDto(
			user.username(),
			getDisplayedName(user.name(), user.username())
		);
	}

	/**
	 * Builds "name (username)"; for example, name "Ann Lee" and username "alee" give "Ann Lee
	 * (alee)", and a null name is printed as the text null.
	 */
	private static String getDisplayedName(String name, String username) {
		return String.format("%s (%s)", name, username);
	}

	private GitLabMemberConverter() {
		// Throwing here also stops instantiation through reflection.
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

}
