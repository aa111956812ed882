// Stand-in for the host's project entity.
package org.bravibex.tm.domain.project;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("P")
public class Project extends GenericProject {

	public Project() {
	}

	public Project(String name) {
		super(name);
	}
}
