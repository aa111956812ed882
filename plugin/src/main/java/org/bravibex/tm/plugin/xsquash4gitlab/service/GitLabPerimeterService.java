package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabPerimeterInfoDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GitLabPerimeterException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClientProvider;

/**
 * Resolves whether a perimeter path is a GitLab project or a group, then reads referential data
 * through the matching client. Transactions are read-only.
 */
@Service
@Transactional(readOnly = true)
public class GitLabPerimeterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabPerimeterService.class);

	private final GitLabClientProvider gitLabClientProvider;

	@PersistenceContext
	EntityManager em;

	public GitLabPerimeterService(GitLabClientProvider gitLabClientProvider) {
		this.gitLabClientProvider = gitLabClientProvider;
	}

	/**
	 * @param client a reference to the GitLab client to use;
	 * @param perimeter the GitLab perimeter to search in. It can be a GitLab project or a group;
	 * @return The {@link PerimeterType} for the provided perimeter.
	 * @throws GitLabPerimeterException If the provided perimeter is unknown on GitLab.
	 */
	public PerimeterType getPerimeterType(GitLabClient client, String perimeter) throws GitLabPerimeterException {
		// The project lookup runs first, so a path that resolves as both a project and a group is
		// treated as a project.
		Optional<String> id = client.getProjectClient().getId(perimeter);

		if (id.isPresent()) {
			return PerimeterType.PROJECT;
		} else {
			return checkIfPerimeterIsGroup(client, perimeter);
		}
	}

	/**
	 * This is the second and last lookup. A path that is neither a project nor a group ends here
	 * with GitLabPerimeterException.
	 */
	private PerimeterType checkIfPerimeterIsGroup(GitLabClient client, String perimeter) throws GitLabPerimeterException {
		Optional<String> id = client.getGroupClient().getId(perimeter);

		if (id.isPresent()) {
			return PerimeterType.GROUP;
		} else {
			throw new GitLabPerimeterException(perimeter);
		}
	}

	/**
	 * @param bugtrackerId id of the associated bugtracker
	 * @param perimeter Either a GitLab project path or group path
	 * @return  A {@link GitLabPerimeterInfoDto} based on the GitLab referential data related to the perimeter.
	 * @throws GitLabPerimeterException If the provided perimeter is unknown on GitLab.
	 */
	public GitLabPerimeterInfoDto getPerimeterReferentialData(Long bugtrackerId, String perimeter) throws GitLabPerimeterException {

		GitLabClient client = gitLabClientProvider.getGitLabClient(bugtrackerId);
		// The type is resolved before the DTO is built, so an unknown perimeter throws and no
		// partially filled DTO is returned.
		PerimeterType perimeterType = getPerimeterType(client, perimeter);

		GitLabPerimeterInfoDto dto = new GitLabPerimeterInfoDto();


		// Each of the six collections comes from its own client call, always on the same client
		// and perimeter type.
		dto.setUsers(getUserDtos(client, perimeter, perimeterType));
		dto.setLabels(getLabelDtos(client, perimeter, perimeterType));
		dto.setMilestones(getMilestoneDtos(client, perimeter, perimeterType));
		dto.setEpics(getEpicDtos(client, perimeter, perimeterType));
		dto.setIterations(getIterationDtos(client, perimeter, perimeterType));
		dto.setBoards(getBoardsDtos(client, perimeter, perimeterType));

		return dto;
	}

	/**
	 * Fetches the {@link GitLabNamedReferenceDto boards} in the specified gitlab <code>perimeter</code>
	 * @param bugtrackerId id of the associated bugtracker
	 * @param perimeter Either a GitLab project path or group path
	 * @return a list of boards, or empty list if the perimeter is invalid
	 */
	public List<GitLabNamedReferenceDto> getBoards(Long bugtrackerId, String perimeter) {

		GitLabClient client = gitLabClientProvider.getGitLabClient(bugtrackerId);

		try {
			PerimeterType perimeterType = getPerimeterType(client, perimeter);
			return getBoardsDtos(client, perimeter, perimeterType);
		} catch (GitLabPerimeterException e) {
			// The guard skips the String.format cost when warnings are disabled.
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(String.format("Could not fetch boards for invalid perimeter '%s'", perimeter));
			}
			return Collections.emptyList();
		}

	}

	private List<GitLabUserDto> getUserDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getMembers(perimeter);
		} else {
			return client.getGroupClient().getMembers(perimeter);
		}
	}

	private List<String> getLabelDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getLabels(perimeter);
		} else {
			return client.getGroupClient().getLabels(perimeter);
		}
	}

	private List<GitLabNamedReferenceDto> getMilestoneDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getMilestones(perimeter);
		} else {
			return client.getGroupClient().getMilestones(perimeter);
		}
	}

	private List<GitLabNamedReferenceDto> getEpicDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getEpics(perimeter);
		} else {
			return client.getGroupClient().getEpics(perimeter);
		}
	}

	private List<GitLabNamedReferenceDto> getIterationDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getIterations(perimeter);
		} else {
			return client.getGroupClient().getIterations(perimeter);
		}
	}

	private List<GitLabNamedReferenceDto> getBoardsDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getBoards(perimeter);
		} else {
			return client.getGroupClient().getBoards(perimeter);
		}
	}

	/**
	 * Any value other than PROJECT, including null, routes the caller to the group client.
	 */
	private boolean isProjectPerimeter(PerimeterType perimeterType) {
		return PerimeterType.PROJECT.equals(perimeterType);
	}


}
