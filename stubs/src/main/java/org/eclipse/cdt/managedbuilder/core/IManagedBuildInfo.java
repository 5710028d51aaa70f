// Stand-in for Eclipse CDT: the build information of a project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	IManagedProject getManagedProject();
}
