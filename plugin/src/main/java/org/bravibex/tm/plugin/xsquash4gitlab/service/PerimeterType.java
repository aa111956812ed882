/*
 * Classifies a GitLab perimeter as a project or a group, which decides whether the project or
 * group client is queried.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

enum PerimeterType {
	PROJECT, GROUP
}
