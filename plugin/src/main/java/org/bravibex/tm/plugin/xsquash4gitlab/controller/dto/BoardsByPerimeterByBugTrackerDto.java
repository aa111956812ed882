/*
 * Holds boards in a two-level map, keyed first by bug tracker ID and then by perimeter string.
 * Callers fill it through setBoards and read it back through getBoards.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Boards grouped by perimeter, themselves grouped by bug tracker ID.
 */
public class BoardsByPerimeterByBugTrackerDto {

	private Map<Long, Map<String, List<GitLabNamedReferenceDto>>> dataMap = new HashMap<>();

	public Map<Long,Map<String,List<GitLabNamedReferenceDto>>> getDataMap(){
		return dataMap;
	}

	public void setDataMap(Map<Long,Map<String,List<GitLabNamedReferenceDto>>> dataMap){
		this.dataMap = dataMap;
	}

	/**
	 * Fails with IllegalArgumentException when the bug tracker ID has no entry. When the tracker
	 * exists but the perimeter does not, it returns null instead.
	 */
	public List<GitLabNamedReferenceDto> getBoards(Long bugTrackerId, String perimeter){
		Map<String, List<GitLabNamedReferenceDto>> boardsByPerimeter = dataMap.get(bugTrackerId);
		if(boardsByPerimeter == null){
			throw new IllegalArgumentException("The data does not contain an entry for bugtracker with ID " + bugTrackerId);
		}
		return boardsByPerimeter.get(perimeter);
	}

	public void setBoards(Long bugTrackerId, String perimeter, List<GitLabNamedReferenceDto> boards){
		// An unseen tracker ID gets a fresh inner map, which the put two lines below stores. For a
		// known tracker, the boards of its other perimeters are kept, and a repeated perimeter
		// replaces its earlier list.
		Map<String, List<GitLabNamedReferenceDto>> boardsByPerimeter = dataMap.getOrDefault(bugTrackerId, new HashMap<>());
		boardsByPerimeter.put(perimeter, boards);
		dataMap.put(bugTrackerId, boardsByPerimeter);
	}

}
