/*
 * Per-user settings: a list of field mappings, YAML text for field value mapping, and a test
 * reporting flag. Mappings can be looked up by Squash field or by id. When a mapping is added with
 * a blank GitLab field, that field is filled in from the built-in mapping for its id.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class UserConfiguration {
    /**
     * Starts from the locked built-in mapping list; add and remove change this list in place.
     */
    private List<FieldMapping> fieldMappings = FieldMapping.getLockedBuiltinMapping();
    private String yamlFieldValueMapping = "";
    private boolean isTestReportingEnabled = true;

    public List<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    public void setFieldMappings(List<FieldMapping> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }

    /**
     * Mappings with a null Squash field are skipped, so passing null always gives false.
     */
    public boolean hasFieldMapping(String squashField) {
        return fieldMappings.stream().map(FieldMapping::getSquashField)
            .filter(Objects::nonNull).anyMatch(mappedSquashField -> mappedSquashField.equals(squashField));
    }

    public boolean hasFieldMapping(FieldMapping mapping) {
        return fieldMappings.contains(mapping);
    }

    public void addFieldMapping(FieldMapping mapping) {
        Optional<String> defaultGitLabValue = FieldMapping.getBuiltinMappingGitLabField(mapping.getId());
        // getGitLabField must be non-null because isBlank is called on it; a blank value is
        // replaced only when a built-in field exists for the mapping's id, and otherwise it stays
        // blank.
        if(mapping.getGitLabField().isBlank() && defaultGitLabValue.isPresent()) {
            mapping.setGitLabField(defaultGitLabValue.get());
        }
        fieldMappings.add(mapping);
    }

    /**
     * Returns the first mapping whose id equals the argument, or null when none does.
     */
    public FieldMapping getFieldMapping(String id) {
        for(FieldMapping m : fieldMappings) {
            if(m.getId().equals(id)) {
                return m;
            }
        }
        return null;
    }

    public void removeFieldMapping(FieldMapping mapping) {
        fieldMappings.remove(mapping);
    }

    public String getYamlFieldValueMapping() {
        // A null set through the setter reads back as an empty string.
        return yamlFieldValueMapping != null ? yamlFieldValueMapping : "";
    }

    public void setYamlFieldValueMapping(String yamlFieldValueMapping) {
        this.yamlFieldValueMapping = yamlFieldValueMapping;
    }

    /**
     * The JSON property keeps the "is" prefix, matching the field name.
     */
    @JsonProperty("isTestReportingEnabled")
    public boolean isTestReportingEnabled() {
        return isTestReportingEnabled;
    }

    public void setTestReportingEnabled(boolean testReportingEnabled) {
        isTestReportingEnabled = testReportingEnabled;
    }
}
