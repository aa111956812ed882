// Stand-in for the host's value of a custom field on a requirement, stored with JPA.
package org.bravibex.tm.domain.customfield;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.bravibex.tm.domain.requirement.Requirement;

@Entity
@Table(name = "CUSTOM_FIELD_VALUE")
public class CustomFieldValue {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "REQUIREMENT_ID")
	private Requirement requirement;

	@ManyToOne
	@JoinColumn(name = "CF_ID")
	private CustomField customField;

	@Column(name = "CF_VALUE", length = 4000)
	private String value;

	protected CustomFieldValue() {
	}

	public CustomFieldValue(Requirement requirement, CustomField customField) {
		this.requirement = requirement;
		this.customField = customField;
	}

	public CustomField getCustomField() {
		return customField;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
