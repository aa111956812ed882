package org.bravibex.tm.plugin.xsquash4gitlab.domain;

/**
 * The requirement fields of the host that a GitLab field can be mapped to, besides custom fields.
 */
public enum BuiltinSquashField {
	LABEL,
	REFERENCE,
	DESCRIPTION,
	CRITICALITY,
	CATEGORY,
	STATUS
}
