// Stand-in for the host's token credentials.
package org.bravibex.tm.domain.servers;

public class TokenAuthCredentials implements Credentials {

	private final String token;

	public TokenAuthCredentials(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
