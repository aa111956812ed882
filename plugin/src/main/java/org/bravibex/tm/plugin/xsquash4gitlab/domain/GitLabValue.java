/*
 * Immutable holder for one GitLab field value, whose kind is shown by which of its five slots is
 * filled. Each static factory fills one slot and leaves the rest null. Callers choose which getter
 * to read by asking the has* checks, and each check is true just when its slot is non-null.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.Date;
import java.util.List;

/**
 * Represents any value of a GitLab entity field,
 * only one of the values of the fields is not null,
 * depending on the GitLab field type.
 */
public class GitLabValue {

	private final String stringValue;
	private final Date dateValue;
	private final List<String> stringValues;
	private final Boolean booleanValue;
	private final Integer integerValue;

	/**
	 * Takes all five slots directly, so unlike the factories it can fill several slots or none;
	 * each has* check still reports its own slot alone.
	 */
	public GitLabValue(String stringValue, Date dateValue, List<String> stringValues, Boolean booleanValue, Integer integerValue) {
		this.stringValue = stringValue;
		this.dateValue = dateValue;
		this.stringValues = stringValues;
		this.booleanValue = booleanValue;
		this.integerValue = integerValue;
	}

	public static GitLabValue fromString(String stringValue) {
		return new GitLabValue(stringValue,null,null,null, null);
	}

	public static GitLabValue fromDate(Date dateValue) {
		return new GitLabValue(null,dateValue,null,null, null);
	}

	public static GitLabValue fromStrings(List<String> stringValues) {
		return new GitLabValue(null,null,stringValues,null, null);
	}

	public static GitLabValue fromBoolean(Boolean booleanValue) {
		return new GitLabValue(null,null,null,booleanValue, null);
	}

	public static GitLabValue fromInteger(Integer integerValue) {
		return new GitLabValue(null,null,null,null, integerValue);
	}

	public String getStringValue() {
		return stringValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public List<String> getStringValues() {
		return stringValues;
	}

	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public Integer getIntegerValue() {
		return integerValue;
	}

	/**
	 * Each has* check only tests for null, so an empty string or empty list still counts as
	 * present; for example, fromStrings with an empty list makes hasStringValues true.
	 */
	public boolean hasStringValue(){
		if(stringValue != null){
			return true;
		}
		return false;
	}
	public boolean hasStringValues(){
		if(stringValues != null){
			return true;
		}
		return false;
	}
	public boolean hasDateValue(){
		if(dateValue != null){
			return true;
		}
		return false;
	}
	public boolean hasIntegerValue(){
		if(integerValue != null){
			return true;
		}
		return false;
	}
	public boolean hasBooleanValue(){
		if(booleanValue != null){
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "GitLabValue{" +
			"stringValue='" + stringValue + '\'' +
			", dateValue=" + dateValue +
			", stringValues=" + stringValues +
			'}';
	}

}
