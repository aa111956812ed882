// Stand-in for the host's binding of a custom field to a project's entities, stored with JPA.
package org.bravibex.tm.domain.customfield;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.bravibex.tm.domain.project.GenericProject;

@Entity
@Table(name = "CUSTOM_FIELD_BINDING")
public class CustomFieldBinding {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "CF_ID")
	private CustomField customField;

	@ManyToOne
	@JoinColumn(name = "BOUND_PROJECT_ID")
	private GenericProject boundProject;

	@Enumerated(EnumType.STRING)
	@Column(name = "BOUND_ENTITY")
	private BindableEntity boundEntity;

	public CustomField getCustomField() {
		return customField;
	}
}
