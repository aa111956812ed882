// Stand-in for the host's requirement: its fields, its folder and the test figures behind its testing status, stored with JPA.
package org.bravibex.tm.domain.requirement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "REQUIREMENT")
public class Requirement {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "FOLDER_ID")
	private RequirementFolder folder;

	private String name;

	private String reference;

	@Column(length = 100000)
	private String description;

	@Enumerated(EnumType.STRING)
	private RequirementCriticality criticality = RequirementCriticality.UNDEFINED;

	private String category = "CAT_UNDEFINED";

	@Enumerated(EnumType.STRING)
	private RequirementStatus status = RequirementStatus.WORK_IN_PROGRESS;

	/** Test cases linked to the requirement. */
	@Column(name = "LINKED_TEST_CASES")
	private int linkedTestCases;

	/** Linked test cases whose writing is done. */
	@Column(name = "WRITTEN_TEST_CASES")
	private int writtenTestCases;

	/** Linked test cases executed. */
	@Column(name = "EXECUTED_TEST_CASES")
	private int executedTestCases;

	/** Executed test cases that passed. */
	@Column(name = "PASSED_TEST_CASES")
	private int passedTestCases;

	protected Requirement() {
	}

	public Requirement(RequirementFolder folder, String name) {
		this.folder = folder;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getPath() {
		return folder.getPath() + "/" + name;
	}

	public RequirementFolder getFolder() {
		return folder;
	}

	public void setFolder(RequirementFolder folder) {
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RequirementCriticality getCriticality() {
		return criticality;
	}

	public void setCriticality(RequirementCriticality criticality) {
		this.criticality = criticality;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public RequirementStatus getStatus() {
		return status;
	}

	public void setStatus(RequirementStatus status) {
		this.status = status;
	}

	public int getLinkedTestCases() {
		return linkedTestCases;
	}

	public int getWrittenTestCases() {
		return writtenTestCases;
	}

	public int getExecutedTestCases() {
		return executedTestCases;
	}

	public int getPassedTestCases() {
		return passedTestCases;
	}
}
