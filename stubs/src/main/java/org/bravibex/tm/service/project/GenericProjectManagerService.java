// Stand-in for the host's project service: plug-in settings stored per project, workspace and plug-in.
package org.bravibex.tm.service.project;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;

import standin.host.PluginConfigurationEntry;

@Service
@Transactional
public class GenericProjectManagerService {

	private static final String WHERE = " where e.projectId = :projectId and e.workspace = :workspace and e.pluginId = :pluginId";

	@PersistenceContext
	private EntityManager entityManager;

	/** Replaces what was stored for this project, workspace and plug-in. */
	public void setPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId, Map<String, String> configuration) {
		entityManager.createQuery("delete from PluginConfigurationEntry e" + WHERE)
			.setParameter("projectId", projectId).setParameter("workspace", workspace).setParameter("pluginId", pluginId)
			.executeUpdate();
		configuration.forEach((key, value) -> entityManager.persist(new PluginConfigurationEntry(projectId, workspace, pluginId, key, value)));
	}

	/** Empty when nothing is stored. */
	@Transactional(readOnly = true)
	public Map<String, String> getPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId) {
		Map<String, String> configuration = new LinkedHashMap<>();
		entityManager.createQuery("select e from PluginConfigurationEntry e" + WHERE, PluginConfigurationEntry.class)
			.setParameter("projectId", projectId).setParameter("workspace", workspace).setParameter("pluginId", pluginId)
			.getResultList()
			.forEach(entry -> configuration.put(entry.getKey(), entry.getValue()));
		return configuration;
	}
}
