// Stand-in for the host's custom field entity, stored with JPA.
package org.bravibex.tm.domain.customfield;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CUSTOM_FIELD")
public class CustomField {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	private String code;

	private String name;

	public Long getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
