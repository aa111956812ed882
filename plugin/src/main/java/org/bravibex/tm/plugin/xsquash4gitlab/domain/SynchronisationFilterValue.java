package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.List;

/**
 * One filter of a synchronisation, stored in its options JSON: the filter id (a
 * SynchronisationFilterValueId name), the type of value the configuration page edits, a single
 * value, the string values and the operation.
 */
public class SynchronisationFilterValue {

	public enum Operation {
		EQUALS,
		NOT_EQUALS,
		AT_LEAST_ONE
	}

	private String id;
	private String type;
	private String value;
	private List<String> stringValues;
	private Operation operation;

	public SynchronisationFilterValue() {
	}

	public SynchronisationFilterValue(String id, String type, String value, List<String> stringValues, Operation operation) {
		this.id = id;
		this.type = type;
		this.value = value;
		this.stringValues = stringValues;
		this.operation = operation;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getStringValues() {
		return stringValues;
	}

	public void setStringValues(List<String> stringValues) {
		this.stringValues = stringValues;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}
}
