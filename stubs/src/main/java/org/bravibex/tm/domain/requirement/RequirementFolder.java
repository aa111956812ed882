// Stand-in for the host's requirement folder, known by its path: /<project name>/<folder>/<subfolder>, stored with JPA.
package org.bravibex.tm.domain.requirement;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.bravibex.tm.domain.project.Project;

@Entity
@Table(name = "REQUIREMENT_FOLDER")
public class RequirementFolder {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "PROJECT_ID")
	private Project project;

	private String path;

	protected RequirementFolder() {
	}

	public RequirementFolder(Project project, String path) {
		this.project = project;
		this.path = path;
	}

	public Long getId() {
		return id;
	}

	public Project getProject() {
		return project;
	}

	public String getPath() {
		return path;
	}
}
