/*
 * Mutable bean holding a synchronisation's path, perimeter, filter values and hierarchy; Jackson
 * skips JSON properties it does not know instead of failing when reading it.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabSynchronisationConfiguration {
	/**
	 * The fields are package-private and have no defaults, so any property missing from the input
	 * stays null, including the filter list.
	 */
	String synchronisationPath;
	String perimeter;
	List<SynchronisationFilterValue> filterValues;
	String hierarchy;
	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public void setSynchronisationPath(String synchronisationPath) {
		this.synchronisationPath = synchronisationPath;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(String perimeter) {
		this.perimeter = perimeter;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) {
		this.filterValues = filterValues;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}
}
