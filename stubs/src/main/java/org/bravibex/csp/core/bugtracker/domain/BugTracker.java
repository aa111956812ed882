// Stand-in for the host's bug-tracker server entity: the members the plug-in calls, stored with JPA.
package org.bravibex.csp.core.bugtracker.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Every host entity takes its id from this sequence, which starts at 1000: seed scripts use the ids
 * below it.
 */
@Entity
@Table(name = "BUGTRACKER")
@SequenceGenerator(name = "host", sequenceName = "HOST_SEQUENCE", initialValue = 1000, allocationSize = 1)
public class BugTracker {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	private String name;

	private String url;

	private String kind;

	public BugTracker() {
	}

	public BugTracker(String name, String url, String kind) {
		this.name = name;
		this.url = url;
		this.kind = kind;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getKind() {
		return kind;
	}
}
