/*
 * Spring configuration that scans the plug-in package for components and registers one message
 * source, under the bean name xsquash4GitLabMessageSource, which reads UTF-8 bundles with the base
 * name xsquash4gitlab-messages.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The plug-in's start: the host loads this configuration into its Spring context.
 */
@Configuration
@ComponentScan("org.bravibex.tm.plugin.xsquash4gitlab")
public class Xsquash4GitLabPluginConfiguration {

	@Bean("xsquash4GitLabMessageSource")
	public MessageSource xsquash4GitLabMessageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasename("xsquash4gitlab-messages");
		messageSource.setDefaultEncoding("UTF-8");
		// Without the system-locale fallback, a locale with no bundle of its own falls back to the
		// base bundle file rather than to a bundle for the JVM's default locale, so messages do
		// not change with the server's locale.
		messageSource.setFallbackToSystemLocale(false);
		return messageSource;
	}
}
