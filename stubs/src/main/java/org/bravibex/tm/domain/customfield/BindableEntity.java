// Stand-in for the host's kinds of entity a custom field can be bound to.
package org.bravibex.tm.domain.customfield;

public enum BindableEntity {
	REQUIREMENT_VERSION, TEST_CASE, CAMPAIGN
}
