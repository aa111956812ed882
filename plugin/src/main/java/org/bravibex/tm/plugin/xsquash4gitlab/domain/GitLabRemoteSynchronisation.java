package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * This class holds data that help working with a RemoteSynchronisation that targets a 
 * GitLab project.
 * 
 * Most of these data are stored as a serialized JSON string in the "options" attribute of the 
 * RemoteSynchronisation. Given that we would do much serialization and deserialization there, this class should 
 * streamline the process by doing it internally.
 */
public class GitLabRemoteSynchronisation {
	
	/**
	 * Every getter and setter reads or rewrites the options JSON of this object. No parsed copy is
	 * cached.
	 */
	private final RemoteSynchronisation remoteSynchronisation;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabRemoteSynchronisation.class);
	
	public GitLabRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}

	public RemoteSynchronisation getRemoteSynchronisation() {
		return remoteSynchronisation;
	}

	public String getSynchronisationPath() {
		return getSynchronisationPath(remoteSynchronisation);
	}

	public static String getSynchronisationPath(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		String rawPath = conf.getSynchronisationPath();
		// A missing path is treated as a programming error, like a missing perimeter or missing
		// filters.
		if (rawPath == null) {
			throw new IllegalArgumentException("Programmatic error, no synchronisation path for remote sync " + remoteSynchronisation.getId());
		}

		return computeSynchronisationPath(remoteSynchronisation.getProject().getName(), rawPath);
	}

	/**
	 * Takes the BraviBex project name and the user-configured path, and generates the full BraviBex path.
	 *
	 * @param projectName The name of the BraviBex project
	 * @param rawPath the path configured during synchronisation configuration, without the project name
	 * @return the full path, starting with "/" and the project name
	 */
	public static String computeSynchronisationPath(String projectName, Object rawPath) {
		// Example: project "P" with rawPath "a/b" or "/a/b" gives "/P/a/b". rawPath must be
		// non-null because toString is called on it.
		return "/" + projectName + StringUtils.prependIfMissing(rawPath.toString(), "/");
	}

	/**
	 * Updates this remote synchronisation's path with the given value.
	 * 
	 * @param synchronisationPath : the new path.
	 */
	public void setSynchronisationPath(String synchronisationPath) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSynchronisationPath(synchronisationPath);
		// Changing conf has no effect until the whole options string is written back.
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}
	
	/**
	 * Starting from the stored options keeps the other settings. Without this, setting the path
	 * alone would drop perimeter, filters and hierarchy.
	 */
	private GitLabSynchronisationConfiguration getConfForUpdate() {
		// there is already a serialized conf
		if (remoteSynchronisation.getOptions() != null) {
			return getDeserializedOptions();
		}
		// no serialized conf yet
		else {
			return new GitLabSynchronisationConfiguration();
		}
	}

	private GitLabSynchronisationConfiguration getDeserializedOptions() {
		return getDeserializedOptions(remoteSynchronisation);
	}

	private static GitLabSynchronisationConfiguration getDeserializedOptions(RemoteSynchronisation remoteSynchronisation) {
		try {
			return new ObjectMapper().readValue(remoteSynchronisation.getOptions(), GitLabSynchronisationConfiguration.class);
		} catch (IOException ioException) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error(String.format("Could not deserialize options for gitlab synchronisation %d", remoteSynchronisation.getId()));
			}
			// Parse failures are logged with the synchronisation id, then rethrown unchecked.
			throw new IllegalArgumentException(ioException);
		}
	}
	
	public String getPerimeter() {
		return getPerimeter(remoteSynchronisation);
	}

	public static String getPerimeter(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		String perimeter = conf.getPerimeter();
		if (perimeter == null) {
			throw new IllegalArgumentException("Programmatic error, no parameter in remote synchronisation " + remoteSynchronisation.getId());
		}
		
		return perimeter;
	}
	
	/**
	 * Updates this remote synchronisation's perimeter with the given value.
	 * 
	 * @param perimeter : the new perimeter.
	 */
	public void setPerimeter(String perimeter) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setPerimeter(perimeter);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return getFilterValues(remoteSynchronisation);
	}

	public static List<SynchronisationFilterValue> getFilterValues(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		List<SynchronisationFilterValue> filterValues = conf.getFilterValues();
		if (filterValues == null) {
			throw new IllegalArgumentException("Programmatic error, no filter values for remote sync " + remoteSynchronisation.getId());
		}
		
		return filterValues;
	}
	
	/**
	 * Updates this remote synchronisation's filters with the given value.
	 * 
	 * @param filterValues : the new filters.
	 */
	public void setFilterValues(List<SynchronisationFilterValue> filterValues) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setFilterValues(filterValues);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public SyncedRequirementHierarchy getSyncedRequirementHierarchy() {
		return getSyncedRequirementHierarchy(remoteSynchronisation);
	}

	public static SyncedRequirementHierarchy getSyncedRequirementHierarchy(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		String hierarchy = conf.getHierarchy();
		// A null hierarchy throws NullPointerException from valueOf, and an unknown name throws
		// IllegalArgumentException.
		return SyncedRequirementHierarchy.valueOf(hierarchy);
	}

	/**
	 * Updates this remote synchronisation's hierarchy with the given value.
	 *
	 * @param hierarchy : the new hierarchy. Can't be {@code null}.
	 */
	public void setSyncedRequirementHierarchy(SyncedRequirementHierarchy hierarchy) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		// Stored by enum name so that valueOf can read it back.
		conf.setHierarchy(hierarchy.name());
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}
}
