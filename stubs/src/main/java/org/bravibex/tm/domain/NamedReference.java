// Stand-in for the host's id and name pair.
package org.bravibex.tm.domain;

public class NamedReference {

	private final Long id;
	private final String name;

	public NamedReference(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
