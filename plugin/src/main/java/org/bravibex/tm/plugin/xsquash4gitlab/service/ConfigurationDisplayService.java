/*
 * Builds the data for a project's plugin configuration page. getConfigurationPage collects the bug
 * trackers of the GitLab kind, with a "none" entry first, and the project's synchronisations and
 * saved user configuration. It adds the selectable fields on both sides, the allowed values for
 * mappable requirement attributes, the boards for each distinct bug tracker and perimeter pair,
 * and whether a callback URL is set. The private helpers each build one part of that DTO.
 * Class-level @Transactional makes Spring run the public method inside a transaction.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.NamedReference;
import org.bravibex.tm.domain.customfield.BindableEntity;
import org.bravibex.tm.domain.customfield.CustomField;
import org.bravibex.tm.domain.customfield.CustomFieldBinding;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.BoardsByPerimeterByBugTrackerDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.ConfigurationPageDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.SynchronisationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.BuiltinSquashField;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabField;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.service.bugtracker.BugTrackerManagerService;
import org.bravibex.tm.service.customfield.CustomFieldBindingFinderService;
import org.bravibex.tm.service.internal.configuration.CallbackUrlProvider;
import org.bravibex.tm.service.project.GenericProjectFinder;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

@Service("squash.tm.plugin.xsquash4gitlab.configurationDisplayService")
@Transactional
public class ConfigurationDisplayService {

	private static final String BUGTRACKER_KIND = "gitlab.bugtracker";

	/**
	 * Prefix of the message keys for builtin field labels. The key is this prefix followed by the
	 * enum constant's toString().
	 */
	private static final String LANG_FIELD_PREFIX = "henix.xsquash4gitlab.fields.";
	private final BugTrackerManagerService bugTrackerManagerService;
	private final ConfigurationService configurationService;
	private final InternationalizationHelper i18nhelper;
	private final CustomFieldBindingFinderService cufService;
	private final UserConfigurationService userConfigurationService;
	private final GenericProjectFinder genericProjectFinder;
	private final FieldMappingService fieldMappingService;

	private final GitLabPerimeterService gitLabPerimeterService;
	private final CallbackUrlProvider callbackUrlProvider;

	@Autowired
	public ConfigurationDisplayService(BugTrackerManagerService bugTrackerManagerService, ConfigurationService configurationService, InternationalizationHelper i18nhelper, CustomFieldBindingFinderService cufService, UserConfigurationService userConfigurationService, GenericProjectFinder genericProjectFinder, FieldMappingService fieldMappingService, GitLabPerimeterService gitLabPerimeterService, CallbackUrlProvider callbackUrlProvider) {
		this.bugTrackerManagerService = bugTrackerManagerService;
		this.configurationService = configurationService;
		this.i18nhelper = i18nhelper;
		this.cufService = cufService;
		this.userConfigurationService = userConfigurationService;
		this.genericProjectFinder = genericProjectFinder;
		this.fieldMappingService = fieldMappingService;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.callbackUrlProvider = callbackUrlProvider;
	}

	public ConfigurationPageDto getConfigurationPage(Long projectId) {
		final List<NamedReference> availableBugtrackers = bugTrackerManagerService.findByKind(BUGTRACKER_KIND)
			.stream()
			.map(bt -> new NamedReference(bt.getId(), bt.getName()))
			.collect(Collectors.toList());

		// Puts a placeholder with id 0 and the localised "label.None" text at index 0, so the bug
		// tracker choices start with a no-server option.
		final String nullServerName = i18nhelper.internationalize("label.None", LocaleContextHolder.getLocale());
		final NamedReference nullServer = new NamedReference(0L, nullServerName);
		availableBugtrackers.add(0, nullServer);


		// The synchronisations are fetched once and used twice: they go into the DTO, and they
		// drive the board lookups in fetchBoardsByPerimeter.
		List<SynchronisationDto> synchronisations = configurationService.getRemoteSynchronisationsByProject(projectId);
		UserConfiguration userConfiguration = userConfigurationService.getUserConfiguration(projectId);
		return new ConfigurationPageDto(
			projectId,
			availableBugtrackers,
			synchronisations,
			makeSquashFieldList(projectId),
			makeGitLabFieldList(),
			userConfiguration,
			makeValueMappingsList(projectId),
			fetchBoardsByPerimeter(synchronisations),
			isCallbackUrlSet()
		);
	}

	private boolean isCallbackUrlSet(){
		return this.callbackUrlProvider.isCallbackUrlSet();
	}

	/**
	 * Maps field code to display label. Builtin fields are added first, then the custom fields
	 * bound to the project's requirement versions. A custom field whose code equals a builtin code
	 * replaces that label, because put overwrites the entry. HashMap keeps no order.
	 */
	private Map<String, String> makeSquashFieldList(Long projectId) {
		final Locale locale = LocaleContextHolder.getLocale();
		Map<String, String> fields = new HashMap<>();
		// populate standard fields
		for(BuiltinSquashField f : BuiltinSquashField.values()) {
			final String code = f.toString();
			// For example, a constant whose toString() is X is looked up under prefix + X, with
			// "translation of X" passed as the default text.
			final String label = i18nhelper.getMessage(LANG_FIELD_PREFIX + code, null, "translation of " + code, locale);
			fields.put(code, label);
		}

		Collection<CustomFieldBinding> cufs = cufService.findCustomFieldsForProjectAndEntity(projectId, BindableEntity.REQUIREMENT_VERSION);

		for (CustomFieldBinding cufB : cufs) {
			final CustomField cf = cufB.getCustomField();
			final String code = cf.getCode();
			final String name = cf.getName();
			fields.put(code, name);
		}

		return fields;
	}

	/**
	 * Each GitLab field's rawValue is used as both key and label, so the map is an identity
	 * mapping.
	 */
	private Map<String, String> makeGitLabFieldList() {
		Map<String, String> fields = new HashMap<>();
		// populate standard fields
		for(GitLabField field : GitLabField.values()) {
			fields.put(field.rawValue, field.rawValue);
		}

		return fields;
	}

	/**
	 * LinkedHashMap keeps the entries in the order criticality, category, status. Criticality and
	 * status use fixed value lists. Category values depend on the project, so the project is
	 * loaded first.
	 */
	private Map<String, List<String>> makeValueMappingsList(Long projectId) {
		Map<String, List<String>> valueMappings = new LinkedHashMap<>();
		GenericProject project = genericProjectFinder.findById(projectId);

		List<String> requirementCriticalities = Arrays.asList("critical", "major", "minor", "undefined");
		List<String> requirementStatuses = Arrays.asList("work_in_progress", "under_review", "approved", "obsolete");
		List<String> requirementCategories = fieldMappingService.getAvailableCategoryValues(project);


		valueMappings.put("criticality", requirementCriticalities);
		valueMappings.put("category", requirementCategories);
		valueMappings.put("status", requirementStatuses);

		return valueMappings;
	}

	/**
	 * distinct() relies on PerimeterAndBugTracker equality, so each bug tracker and perimeter pair
	 * triggers one getBoards call. For example, three synchronisations, two on (1, "g/a") and one
	 * on (2, "g/b"), give two calls. An empty list gives an empty DTO.
	 */
	private BoardsByPerimeterByBugTrackerDto fetchBoardsByPerimeter(List<SynchronisationDto> synchronisations) {
		BoardsByPerimeterByBugTrackerDto dto = new BoardsByPerimeterByBugTrackerDto();
		synchronisations.stream()
			.map(PerimeterAndBugTracker::from)
			.distinct()
			.forEach(perimeterAndBugTracker -> {
				Long bugTrackerId = perimeterAndBugTracker.bugTrackerId;
				String perimeter = perimeterAndBugTracker.perimeter;
				List<GitLabNamedReferenceDto> boards = gitLabPerimeterService.getBoards(bugTrackerId, perimeter);
				dto.setBoards(bugTrackerId, perimeter, boards);
			});
		return dto;
	}


	// ************************************* nested classes ******************************
	static class PerimeterAndBugTracker {

		final Long bugTrackerId;
		final String perimeter;

		public PerimeterAndBugTracker(Long bugTrackerId, String perimeter) {
			this.bugTrackerId = bugTrackerId;
			this.perimeter = perimeter;
		}

		/**
		 * The synchronisation's server id is taken as the bug tracker id.
		 */
		public static PerimeterAndBugTracker from(SynchronisationDto dto) {
			return new PerimeterAndBugTracker(dto.getServerId(), dto.getPerimeter());
		}

		/**
		 * Two keys are equal only when they are of exactly the same class and both fields match.
		 * Guava Objects.equal treats two nulls as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			PerimeterAndBugTracker that = (PerimeterAndBugTracker) o;
			return Objects.equal(bugTrackerId, that.bugTrackerId) &&
				Objects.equal(perimeter, that.perimeter);
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, which keeps distinct() and
			// hash-based lookups consistent.
			return Objects.hashCode(bugTrackerId, perimeter);
		}
	}
}
