/*
 * Pairs a field identifier on the test-management side with a GitLab field raw value, plus a
 * locked flag. A static table holds the built-in pairs: title, reference and description are
 * locked, while criticality, category and status all point to the GitLab labels field and are
 * unlocked. Static lookups read that table either by identifier or by lock state.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FieldMapping {

	private String squashField;

	// GitLab field
	private String gitLabField;

	private boolean locked = false;

	/**
	 * Must stay declared above the static block, since static initializers run in textual order
	 * and the block adds to this list.
	 */
	private static final List<FieldMapping> BUILTIN_MAPPING = new ArrayList<>();

	static {
		BUILTIN_MAPPING.add(new FieldMapping(BuiltinSquashField.LABEL, GitLabField.TITLE.rawValue, true));
		BUILTIN_MAPPING.add(new FieldMapping(BuiltinSquashField.REFERENCE, GitLabField.REFERENCE.rawValue, true));
		BUILTIN_MAPPING.add(new FieldMapping(BuiltinSquashField.DESCRIPTION, GitLabField.DESCRIPTION.rawValue, true));
		BUILTIN_MAPPING.add(new FieldMapping(BuiltinSquashField.CRITICALITY, GitLabField.LABELS.rawValue, false));
		BUILTIN_MAPPING.add(new FieldMapping(BuiltinSquashField.CATEGORY, GitLabField.LABELS.rawValue, false));
		BUILTIN_MAPPING.add(new FieldMapping(BuiltinSquashField.STATUS, GitLabField.LABELS.rawValue, false));
	}

	/**
	 * Compares against getId, which for built-ins is the string form of the BuiltinSquashField;
	 * for example, the id built from CATEGORY returns "labels", and an unknown id returns an empty
	 * Optional.
	 */
	public static Optional<String> getBuiltinMappingGitLabField(String id) {
		return BUILTIN_MAPPING.stream()
			.filter(fieldMapping -> fieldMapping.getId().equals(id))
			.findFirst()
			.map(FieldMapping::getGitLabField);
	}

	/**
	 * Empty constructor.
	 */
	public FieldMapping() {}

	public FieldMapping(BuiltinSquashField squashField, String gitLabField, boolean locked) {
		this(squashField.toString(), gitLabField, locked);
	}

	public FieldMapping(String squashFieldId, String gitLabField, boolean locked) {
		this.squashField = squashFieldId;
		this.gitLabField = gitLabField;
		this.locked = locked;
	}

	public String getId() {
		return getSquashField();
	}

	public String getSquashField() {
		return squashField;
	}

	public void setSquashField(String squashField) {
		// This setter trims the value, whereas the constructors store the id unchanged.
		this.squashField = StringUtils.trim(squashField);
	}

	public String getGitLabField() {
		return gitLabField;
	}

	public void setGitLabField(String gitLabField) {
		this.gitLabField = gitLabField;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public static List<FieldMapping> getLockedBuiltinMapping() {
		// The list is new, but its elements are the shared table entries, so calling setters on
		// them changes later lookups.
		return BUILTIN_MAPPING.stream()
			.filter(FieldMapping::isLocked)
			.collect(Collectors.toList());
	}
}
