// Stand-in for Eclipse CDT: the builder settings of a configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

public interface IBuilder {
	void setBuildPath(String path) throws CoreException;

	void setCleanBuildEnable(boolean enabled) throws CoreException;

	void setCleanBuildTarget(String target) throws CoreException;

	void setIncrementalBuildTarget(String target) throws CoreException;

	void setManagedBuildOn(boolean on) throws CoreException;
}
