/*
 * Stores plugin state for requirement synchronisation. Two methods work on the
 * REQUIREMENT_SYNC_EXTENDER table through jOOQ: one resets the remote update timestamps of a
 * synchronisation, and one lists the remote requirement keys linked to it. The third saves a
 * project's user configuration as a string map through GenericProjectManagerService. The methods
 * share no state beyond the injected collaborators.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.repository;

import static org.bravibex.tm.api.workspace.WorkspaceType.REQUIREMENT_WORKSPACE;
import static org.bravibex.tm.jooq.domain.Tables.REQUIREMENT_SYNC_EXTENDER;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.FieldMapping;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.web.backend.helper.JsonHelper;

@Repository("squash.tm.plugin.xsquash4gitlab.dao")
public class PluginRequirementDao {

	private final DSLContext dsl;
	private final GenericProjectManagerService projectManager;

	public PluginRequirementDao(DSLContext dsl, GenericProjectManagerService projectManager) {
		this.dsl = dsl;
		this.projectManager = projectManager;
	}

	/**
	 * Sets REMOTE_LAST_UPDATED to the epoch (new Timestamp(0L)) on every row of the given
	 * synchronisation, so each linked row reads as the earliest possible update time. The argument
	 * must be non-null because its id is read.
	 */
	public void resetLastSyncDate(RemoteSynchronisation remoteSynchronisation) {
		dsl.update(REQUIREMENT_SYNC_EXTENDER)
		.set(
			REQUIREMENT_SYNC_EXTENDER.REMOTE_LAST_UPDATED,
			new Timestamp(0L)
		)
		.where(
			REQUIREMENT_SYNC_EXTENDER.REMOTE_SYNCHRONISATION_ID.eq(remoteSynchronisation.getId())
		).execute();
	}



	/**
	 * Returns the REMOTE_REQ_ID values linked to the synchronisation as strings, sorted by the
	 * database ordering of that column. jOOQ gives an empty list when no row matches.
	 */
	public List<String> findAllSynchronisedKeys(Long remoteSyncId) {
		return dsl.select(REQUIREMENT_SYNC_EXTENDER.REMOTE_REQ_ID)
			.from(REQUIREMENT_SYNC_EXTENDER)
			.where(REQUIREMENT_SYNC_EXTENDER.REMOTE_SYNCHRONISATION_ID.eq(remoteSyncId))
			.orderBy(REQUIREMENT_SYNC_EXTENDER.REMOTE_REQ_ID)
			.fetch(REQUIREMENT_SYNC_EXTENDER.REMOTE_REQ_ID, String.class);
	}

	/**
	 * Packs the configuration into three string entries stored under the plugin id for the
	 * requirement workspace. The field mappings go in as JSON, the value mapping goes in as the
	 * raw YAML text, and the test reporting flag goes in as "true" or "false".
	 */
	public void storeConfigurationForProject(Long projectId, UserConfiguration userConfiguration) {
		Map<String, String> storageConf = new HashMap<>(5);
		final List<FieldMapping> fieldMappings = userConfiguration.getFieldMappings();
		final String strMappings = JsonHelper.serialize(fieldMappings);
		storageConf.put("attributeMappings", strMappings);

		// store valuesMapping yaml
		final String valueMapping = userConfiguration.getYamlFieldValueMapping();
		storageConf.put("valuesMapping", valueMapping);

		storageConf.put("testReportingEnabled", Boolean.toString(userConfiguration.isTestReportingEnabled()));

		projectManager.setPluginConfiguration(projectId, REQUIREMENT_WORKSPACE, "squash.tm.plugin.xsquash4gitlab", storageConf);
	}
}
