// Stand-in for the host's stored settings (key and value), such as the callback URL.
package standin.host;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CORE_CONFIG")
public class HostSetting {

	@Id
	@Column(name = "STR_KEY")
	private String key;

	@Column(name = "STR_VALUE", length = 4000)
	private String value;

	public String getValue() {
		return value;
	}
}
