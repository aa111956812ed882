// Stand-in for the host's stored server credentials: one token per server.
package standin.host;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "STORED_CREDENTIALS")
public class StoredToken {

	@Id
	@Column(name = "SERVER_ID")
	private Long serverId;

	private String token;

	public String getToken() {
		return token;
	}
}
