/*
 * Builds one HostContext for the class: the host's Spring context on H2 seeded by seed.sql, with
 * bug tracker 10 pointed at the GitLab server. Plugin services are then called for project 1 and
 * tracker 10. Tests share the database, so those that write undo it: the configuration test stores
 * a fresh UserConfiguration at its end, and the reset test removes the extenders it created. The
 * locale is reset after each test.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bravibex.tm.domain.NamedReference;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.HostContext;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.ConfigurationPageDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabPerimeterInfoDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.SynchronisationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.BuiltinSquashField;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.FieldMapping;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GitLabPerimeterException;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The configuration and perimeter jobs, through the Spring context as the host builds it.
 */
class ConfigurationJobsTest {

	@TempDir
	static Path dataDir;

	private static HostContext host;

	@BeforeAll
	static void startHost() throws Exception {
		host = new HostContext(dataDir);
	}

	@AfterAll
	static void stopHost() {
		host.close();
	}

	@AfterEach
	void resetLocale() {
		// LocaleContextHolder is bound to the thread, so without this reset the French locale
		// would carry into the next test.
		LocaleContextHolder.resetLocaleContext();
	}

	private static ConfigurationPageDto configurationPage() {
		return host.bean(ConfigurationDisplayService.class).getConfigurationPage(1L);
	}

	@Test
	void configurationPageGathersServersSynchronisationsFieldsValuesAndBoards() {
		// The French locale makes the entry for no server read "Aucun".
		LocaleContextHolder.setLocale(Locale.FRENCH);
		ConfigurationPageDto page = configurationPage();

		assertEquals(List.of("Aucun", "GitLab"), page.getServers().stream().map(NamedReference::getName).collect(Collectors.toList()));
		// The no-server entry has id 0 and comes before the real tracker.
		assertEquals(0L, page.getServers().get(0).getId());
		// Synchronisations are listed in stored order, and acme/shop appears twice.
		assertEquals(List.of("acme/shop", "acme", "acme/shop", "acme/sub/api"), page.getSynchronisations().stream().map(SynchronisationDto::getPerimeter).collect(Collectors.toList()));
		assertEquals("/Shop/GitLab/shop", page.getSynchronisations().get(0).getSynchronisationPath());
		assertEquals("GitLab author", page.getAvailableSquashFields().get("GL_AUTHOR"));
		assertTrue(page.getAvailableSquashFields().keySet().containsAll(List.of("LABEL", "REFERENCE", "DESCRIPTION", "CRITICALITY", "CATEGORY", "STATUS")));
		assertEquals("milestoneTitle", page.getAvailableGitLabFields().get("milestoneTitle"));
		assertEquals(List.of("CAT_FUNCTIONAL", "CAT_NON_FUNCTIONAL", "CAT_SECURITY"), page.getValueMappingsHelper().get("category"));
		// The key order counts: criticality, then category, then status.
		assertEquals(List.of("criticality", "category", "status"), List.copyOf(page.getValueMappingsHelper().keySet()));
		// Boards are looked up by bug tracker id, then by perimeter path.
		assertEquals(List.of("Release v1", "Upcoming"), titles(page.getBoardsByPerimeterByBugTracker().getBoards(10L, "acme/shop")));
		assertEquals(List.of("Bugs"), titles(page.getBoardsByPerimeterByBugTracker().getBoards(10L, "acme")));
		assertTrue(page.getUserConfiguration().isTestReportingEnabled());
		assertTrue(page.isCallbackUrlSet());
	}

	@Test
	void storedConfigurationIsReadBackByTheConfigurationPage() {
		UserConfiguration configuration = new UserConfiguration();
		// A mapping with a blank GitLab field, stored to check that the default is filled in on
		// read-back.
		configuration.addFieldMapping(new FieldMapping(BuiltinSquashField.CRITICALITY, "", false));
		configuration.setYamlFieldValueMapping("criticality:\n  critical: bug\n");
		configuration.setTestReportingEnabled(false);
		host.bean(PluginRequirementDao.class).storeConfigurationForProject(1L, configuration);

		UserConfiguration readBack = configurationPage().getUserConfiguration();
		// The defaults LABEL, REFERENCE and DESCRIPTION stay ahead of the added CRITICALITY
		// mapping.
		assertEquals(List.of("LABEL", "REFERENCE", "DESCRIPTION", "CRITICALITY"),
			readBack.getFieldMappings().stream().map(FieldMapping::getSquashField).collect(Collectors.toList()));
		// a blank GitLab field takes the built-in default
		assertEquals("labels", readBack.getFieldMapping("CRITICALITY").getGitLabField());
		assertEquals("criticality:\n  critical: bug\n", readBack.getYamlFieldValueMapping());
		assertFalse(readBack.isTestReportingEnabled());
		// ConfigurationService reads the same stored flag as the page.
		assertFalse(host.bean(ConfigurationService.class).isTestReportingEnabled(1L));
		// Overwrites this test's stored values with a fresh configuration, so tests that run later
		// don't read them.
		host.bean(PluginRequirementDao.class).storeConfigurationForProject(1L, new UserConfiguration());
	}

	@Test
	void perimeterReferentialDataOfAProjectAndOfAGroup() {
		GitLabPerimeterService perimeters = host.bean(GitLabPerimeterService.class);
		// The group perimeter adds the iterations of its descendants, and its user count counts
		// the group's members.
		GitLabPerimeterInfoDto project = perimeters.getPerimeterReferentialData(10L, "acme/shop");
		assertEquals(List.of("doing"), project.getLabels());
		assertEquals(List.of("v1", "v2"), titles(project.getMilestones()));
		assertEquals(List.of("Sprint 1", "Sprint 2", "Sprint 0"), titles(project.getIterations()));
		assertEquals(List.of("Epic A"), titles(project.getEpics()));
		assertEquals(1, project.getUsers().size());

		GitLabPerimeterInfoDto group = perimeters.getPerimeterReferentialData(10L, "acme");
		assertEquals(List.of("bug", "feature"), group.getLabels());
		assertEquals(List.of("Sprint 1", "Sprint 2", "Sub sprint", "Sprint 0"), titles(group.getIterations()));
		assertEquals(List.of("Bugs"), titles(group.getBoards()));
		assertEquals(2, group.getUsers().size());

		// An unknown path throws here, while getBoards returns an empty list for the same path.
		assertThrows(GitLabPerimeterException.class, () -> perimeters.getPerimeterReferentialData(10L, "acme/nowhere"));
	}

	@Test
	void boardsOfAPerimeterAndNoneForAnUnknownPath() {
		GitLabPerimeterService perimeters = host.bean(GitLabPerimeterService.class);
		assertEquals(List.of("Release v1", "Upcoming"), titles(perimeters.getBoards(10L, "acme/shop")));
		assertTrue(perimeters.getBoards(10L, "acme/nowhere").isEmpty());
	}

	@Test
	void resetLastSyncDateRewindsOnlyThatSynchronisationsExtenders() {
		// A fixed non-zero instant, so a rewound date (0) can be told from an untouched one.
		Date lastUpdate = new Date(1_700_000_000_000L);
		host.inTransaction(em -> {
			// One extender each for synchronisations 30 and 31, with ids prefixed "reset-" so that
			// only they are found and removed later.
			for (long synchronisationId : new long[] {30, 31}) {
				RequirementSyncExtender extender = new RequirementSyncExtender();
				extender.setRemoteReqId("reset-" + synchronisationId);
				extender.setRemoteSynchronisation(em.find(RemoteSynchronisation.class, synchronisationId));
				extender.setRemoteLastUpdated(lastUpdate);
				em.persist(extender);
			}
		});

		// Each step runs in its own transaction, so the check reads committed state.
		host.inTransaction(em -> host.bean(PluginRequirementDao.class).resetLastSyncDate(em.find(RemoteSynchronisation.class, 30L)));

		host.inTransaction(em -> {
			List<RequirementSyncExtender> extenders = em.createQuery("select e from RequirementSyncExtender e "
				+ "where e.remoteReqId like 'reset-%' order by e.remoteReqId", RequirementSyncExtender.class).getResultList();
			// Ordered by id, reset-30 comes first: its date is rewound to 0 while reset-31 keeps
			// its own.
			assertEquals(0L, extenders.get(0).getRemoteLastUpdated().getTime());
			assertEquals(lastUpdate.getTime(), extenders.get(1).getRemoteLastUpdated().getTime());
			// Removed so the shared database is left as seeded.
			extenders.forEach(em::remove);
		});
	}

	private static List<String> titles(List<GitLabNamedReferenceDto> references) {
		return references.stream().map(GitLabNamedReferenceDto::getTitle).collect(Collectors.toList());
	}
}
