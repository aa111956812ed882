// Stand-in for the host's project entity: the members the plug-in calls, stored with JPA.
package org.bravibex.tm.domain.project;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "PROJECT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "PROJECT_TYPE")
public abstract class GenericProject {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	private String name;

	/** The codes of the project's requirement categories, such as CAT_FUNCTIONAL. */
	@ElementCollection
	@CollectionTable(name = "REQUIREMENT_CATEGORY", joinColumns = @JoinColumn(name = "PROJECT_ID"))
	@Column(name = "CODE")
	private List<String> requirementCategoryCodes = new ArrayList<>();

	protected GenericProject() {
	}

	protected GenericProject(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getRequirementCategoryCodes() {
		return requirementCategoryCodes;
	}
}
