// Stand-in for the host's message lookup, over the host's message source.
package org.bravibex.tm.web.i18n;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class InternationalizationHelper {

	private final MessageSource messageSource;

	public InternationalizationHelper(@Qualifier("messageSource") MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public String internationalize(String key, Locale locale) {
		return messageSource.getMessage(key, null, locale);
	}

	public String getMessage(String key, Object[] args, String defaultMessage, Locale locale) {
		return messageSource.getMessage(key, args, defaultMessage, locale);
	}
}
