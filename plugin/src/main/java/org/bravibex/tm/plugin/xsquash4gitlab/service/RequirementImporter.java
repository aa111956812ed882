/*
 * Turns the fetched GitLab issues of one synchronisation into host requirements.
 * importGitLabIssues first creates the root folder and every target folder, then loads the
 * project's field mappings and its YAML value mapping, and asks a newly created finder which
 * issues need work. Each retained issue then either gets a new requirement with a new sync
 * extender, or updates its known requirement and extender and is moved when the hierarchy says so.
 * applyFieldMappings copies each configured GitLab field, read by readValue and turned into text
 * by asText, into a built-in or custom requirement field; criticality, category and status are
 * translated through sections of the YAML. The bean is prototype-scoped, so each lookup gets a new
 * instance.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementCriticality;
import org.bravibex.tm.domain.requirement.RequirementStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.BuiltinSquashField;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.FieldMapping;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabField;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.plugin.xsquash4gitlab.service.finder.RemoteRequirementFinder;
import org.bravibex.tm.plugin.xsquash4gitlab.service.finder.RemoteRequirementFinderFactory;
import org.bravibex.tm.service.requirement.RequirementLibraryService;

/**
 * Imports the issues of one synchronisation as requirements: new issues become requirements with
 * a sync extender in their group folder under the synchronisation path, modified ones are updated
 * and moved when their folder changed. Field values follow the project's user configuration.
 */
@Component("squash.tm.plugin.xsquash4gitlab.requirementImporter")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RequirementImporter {

	private final RemoteRequirementFinderFactory remoteRequirementFinderFactory;
	private final RequirementLibraryService requirementLibraryService;
	private final UserConfigurationService userConfigurationService;

	@PersistenceContext
	private EntityManager entityManager;

	public RequirementImporter(RemoteRequirementFinderFactory remoteRequirementFinderFactory,
		RequirementLibraryService requirementLibraryService, UserConfigurationService userConfigurationService) {
		this.remoteRequirementFinderFactory = remoteRequirementFinderFactory;
		this.requirementLibraryService = requirementLibraryService;
		this.userConfigurationService = userConfigurationService;
	}

	public void importGitLabIssues(List<GitLabIssue> gitLabIssues, GitLabRemoteSynchronisation synchronisation) {
		RemoteSynchronisation remoteSynchronisation = synchronisation.getRemoteSynchronisation();
		Project project = remoteSynchronisation.getProject();
		String rootFolderPath = synchronisation.getSynchronisationPath();
		// The root is created on its own, so it exists even when no issue yields a target path.
		requirementLibraryService.findOrCreateFolder(project, rootFolderPath);
		// All group folders are created up front. The loop below still calls findOrCreateFolder
		// with each issue's group path to get the folder it needs.
		SyncedRequirementPathHelper.getTargetPaths(synchronisation, gitLabIssues)
			.forEach(targetPath -> requirementLibraryService.findOrCreateFolder(project, rootFolderPath + "/" + targetPath));

		UserConfiguration userConfiguration = userConfigurationService.getUserConfiguration(project.getId());
		// A YAML document with no content loads as null. It becomes an empty map, so every value
		// lookup finds nothing and criticality, category and status are left untouched.
		Map<String, Object> valuesMapping = Optional.ofNullable(new Yaml().<Map<String, Object>>load(userConfiguration.getYamlFieldValueMapping()))
			.orElse(Collections.emptyMap());
		// The result says which issues need work. It also holds the extenders already known for
		// this synchronisation, keyed by issue key.
		RemoteRequirementFinder.Result result = remoteRequirementFinderFactory.create()
			.findRemoteRequirementsToUpdate(gitLabIssues, remoteSynchronisation.getId());

		for (GitLabIssue issue : gitLabIssues) {
			// Issues the finder does not select are skipped completely: their fields, extender and
			// folder stay as they are.
			if (!result.shouldUpdateOrCreate(issue)) {
				continue;
			}
			// No known extender for the issue's key means the issue is new to this
			// synchronisation.
			if (!result.isKnownSyncExtender(GitLabIssueHelper.getKey(issue))) {
				// The requirement is created in the issue's group folder and named after the
				// title. A LABEL mapping applied next may rename it.
				Requirement requirement = requirementLibraryService.createRequirement(
					requirementLibraryService.findOrCreateFolder(project, SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, issue, rootFolderPath)),
					issue.getTitle());
				applyFieldMappings(requirement, issue, userConfiguration, valuesMapping);
				RequirementSyncExtender extender = new RequirementSyncExtender();
				extender.setRequirement(requirement);
				extender.setRemoteReqId(GitLabIssueHelper.getKey(issue));
				extender.setRemoteSynchronisation(remoteSynchronisation);
				// A new extender starts inside the current perimeter, because the issue was just
				// fetched by this synchronisation.
				extender.setRemotePerimeterStatus(RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER);
				updateExtender(extender, issue);
				// Only the extender is persisted here; the requirement was created through the
				// library service.
				entityManager.persist(extender);
			} else {
				// isKnownSyncExtender returned true for this key, so the map lookup is expected to
				// find the extender.
				RequirementSyncExtender extender = result.knownExtenders.get(GitLabIssueHelper.getKey(issue));
				Requirement requirement = extender.getRequirement();
				applyFieldMappings(requirement, issue, userConfiguration, valuesMapping);
				updateExtender(extender, issue);
				// Mapping runs before this check, so the check sees the requirement's current path
				// against the issue as just fetched. Both flags are true here, whereas
				// RequirementMover passes false and its own remote-modification check for issues
				// fetched outside the perimeter.
				if (RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation, rootFolderPath, requirement.getPath(), true, issue, true)) {
					requirementLibraryService.moveRequirement(requirement, requirementLibraryService.findOrCreateFolder(project,
						SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, issue, rootFolderPath)));
				}
			}
		}
		// the synchronised keys are read next with SQL, outside the persistence context
		entityManager.flush();
	}

	/**
	 * Called on both the creation path and the update path, so every processed extender records
	 * the issue's current web URL and update time.
	 */
	private static void updateExtender(RequirementSyncExtender extender, GitLabIssue issue) {
		extender.setRemoteUrl(issue.getWebUrl());
		extender.setRemoteLastUpdated(issue.getUpdatedAt());
	}

	/**
	 * Mappings are applied in configuration order, so a later mapping to the same field wins. For
	 * example, TITLE to LABEL followed by EPIC to LABEL leaves the epic as the requirement's name.
	 */
	private void applyFieldMappings(Requirement requirement, GitLabIssue issue, UserConfiguration userConfiguration,
		Map<String, Object> valuesMapping) {
		for (FieldMapping mapping : userConfiguration.getFieldMappings()) {
			// The stored field name is converted to a GitLabField, and readValue builds the typed
			// value for that field from the issue.
			GitLabValue value = readValue(issue, GitLabField.fromRawValue(mapping.getGitLabField()));
			String squashField = mapping.getSquashField();
			if (BuiltinSquashField.LABEL.name().equals(squashField)) {
				// Text targets receive asText, which is null when the value holds none of the
				// types it checks.
				requirement.setName(asText(value));
			} else if (BuiltinSquashField.REFERENCE.name().equals(squashField)) {
				requirement.setReference(asText(value));
			} else if (BuiltinSquashField.DESCRIPTION.name().equals(squashField)) {
				requirement.setDescription(asText(value));
			} else if (BuiltinSquashField.CRITICALITY.name().equals(squashField)) {
				// Criticality and status use the matched YAML key upper-cased as an enum constant
				// name, so a key "high" is looked up as HIGH and a key with no constant throws.
				// Category keeps the key exactly as written.
				mappedSquashValue(valuesMapping, "criticality", value)
					.ifPresent(criticality -> requirement.setCriticality(RequirementCriticality.valueOf(criticality.toUpperCase())));
			} else if (BuiltinSquashField.CATEGORY.name().equals(squashField)) {
				mappedSquashValue(valuesMapping, "category", value).ifPresent(requirement::setCategory);
			} else if (BuiltinSquashField.STATUS.name().equals(squashField)) {
				mappedSquashValue(valuesMapping, "status", value)
					.ifPresent(status -> requirement.setStatus(RequirementStatus.valueOf(status.toUpperCase())));
			} else {
				// Any target name that is not a BuiltinSquashField name is handed to the service
				// as a custom field, with the value as text.
				requirementLibraryService.setCustomFieldValue(requirement, squashField, asText(value));
			}
		}
	}

	/**
	 * The first Squash value of the section whose GitLab value the issue has.
	 */
	@SuppressWarnings("unchecked")
	private static Optional<String> mappedSquashValue(Map<String, Object> valuesMapping, String section, GitLabValue value) {
		// Each section maps host values (keys) to GitLab values. A section that is missing, or
		// that is not a mapping, maps nothing. For example, with criticality {high: P1, low: P2},
		// an issue whose value is P2 yields low, the first match in the map's iteration order.
		Object sectionMapping = valuesMapping.get(section);
		if (!(sectionMapping instanceof Map)) {
			return Optional.empty();
		}
		return ((Map<Object, Object>) sectionMapping).entrySet().stream()
			.filter(entry -> entry.getValue() != null && hasValue(value, entry.getValue().toString()))
			.map(entry -> entry.getKey().toString())
			.findFirst();
	}

	/**
	 * For a multi-valued field such as labels, the value matches when any element equals it, so
	 * [bug, ui] matches ui. Otherwise it must equal the whole text form, so a date is compared
	 * with its instant string.
	 */
	private static boolean hasValue(GitLabValue value, String gitLabValue) {
		return value.hasStringValues() ? value.getStringValues().contains(gitLabValue) : gitLabValue.equals(asText(value));
	}

	/**
	 * Checks the types in a fixed order: single string, then string list, date, integer and
	 * boolean. A list is joined with ", ", so labels [a, b] give "a, b", and a date becomes its
	 * ISO-8601 UTC instant string.
	 */
	private static String asText(GitLabValue value) {
		if (value.hasStringValue()) {
			return value.getStringValue();
		}
		if (value.hasStringValues()) {
			return String.join(", ", value.getStringValues());
		}
		if (value.hasDateValue()) {
			return value.getDateValue().toInstant().toString();
		}
		if (value.hasIntegerValue()) {
			return value.getIntegerValue().toString();
		}
		return value.hasBooleanValue() ? value.getBooleanValue().toString() : null;
	}

	private static GitLabValue readValue(GitLabIssue issue, GitLabField field) {
		// Each GitLabField reads one issue property. The milestone fields pass null into the value
		// when the issue has no milestone.
		switch (field) {
			case REFERENCE:
				// Joins the issue's relative path and its iid with #, so a relative path p and iid
				// 12 give p#12.
				return GitLabValue.fromString(SyncedRequirementPathHelper.getRelativePathFromWebPath(issue.getWebPath()) + "#" + issue.getIid());
			case TITLE:
				return GitLabValue.fromString(issue.getTitle());
			case DESCRIPTION:
				return GitLabValue.fromString(issue.getDescription());
			case AUTHOR:
				return GitLabValue.fromString(issue.getAuthor());
			case CREATED_AT:
				return GitLabValue.fromDate(issue.getCreatedAt());
			case UPDATED_BY:
				return GitLabValue.fromString(issue.getUpdatedBy());
			case UPDATED_AT:
				return GitLabValue.fromDate(issue.getUpdatedAt());
			case LABELS:
				return GitLabValue.fromStrings(issue.getLabels());
			case MILESTONE_TITLE:
				return GitLabValue.fromString(issue.getMilestone() == null ? null : issue.getMilestone().getTitle());
			case MILESTONE_DUE_DATE:
				return GitLabValue.fromDate(issue.getMilestone() == null ? null : issue.getMilestone().getDueDate());
			case MILESTONE_EXPIRED:
				return GitLabValue.fromBoolean(issue.getMilestone() == null ? null : issue.getMilestone().isExpired());
			case WEIGHT:
				return GitLabValue.fromInteger(issue.getWeight());
			case DUE_DATE:
				return GitLabValue.fromDate(issue.getDueDate());
			case CONFIDENTIAL:
				return GitLabValue.fromBoolean(issue.isConfidential());
			case DISCUSSION_LOCKED:
				return GitLabValue.fromBoolean(issue.isDiscussionLocked());
			case EPIC:
				return GitLabValue.fromString(issue.getEpic());
			// Any field without its own case falls through to the issue's assignees.
			default:
				return GitLabValue.fromStrings(issue.getAssignees());
		}
	}
}
