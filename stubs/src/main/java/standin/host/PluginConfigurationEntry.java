// Stand-in for the host's storage of plug-in settings: one key and value per project, workspace and plug-in.
package standin.host;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.bravibex.tm.api.workspace.WorkspaceType;

@Entity
@Table(name = "PLUGIN_CONFIGURATION")
public class PluginConfigurationEntry {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	@Column(name = "PROJECT_ID")
	private Long projectId;

	@Enumerated(EnumType.STRING)
	private WorkspaceType workspace;

	@Column(name = "PLUGIN_ID")
	private String pluginId;

	@Column(name = "CONF_KEY")
	private String key;

	@Column(name = "CONF_VALUE", length = 100000)
	private String value;

	protected PluginConfigurationEntry() {
	}

	public PluginConfigurationEntry(Long projectId, WorkspaceType workspace, String pluginId, String key, String value) {
		this.projectId = projectId;
		this.workspace = workspace;
		this.pluginId = pluginId;
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
