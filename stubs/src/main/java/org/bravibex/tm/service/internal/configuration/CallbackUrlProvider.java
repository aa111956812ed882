// Stand-in for the host's public URL setting: CORE_CONFIG key 'callbackurl'.
package org.bravibex.tm.service.internal.configuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import standin.host.HostSetting;

@Service
@Transactional(readOnly = true)
public class CallbackUrlProvider {

	@PersistenceContext
	private EntityManager entityManager;

	public boolean isCallbackUrlSet() {
		return callbackUrl().isPresent();
	}

	public URL getCallbackUrl() {
		try {
			return new URL(callbackUrl().orElseThrow(() -> new IllegalStateException("The callback URL is not set")));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	private Optional<String> callbackUrl() {
		return Optional.ofNullable(entityManager.find(HostSetting.class, "callbackurl"))
			.map(HostSetting::getValue)
			.filter(url -> !url.isBlank());
	}
}
