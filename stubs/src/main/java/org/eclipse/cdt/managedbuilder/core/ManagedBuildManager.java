// Stand-in for Eclipse CDT: finds a project's build information, sets options on the holder's own
// copy and saves the settings of every configuration to the project's .cproject.
package org.eclipse.cdt.managedbuilder.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class ManagedBuildManager {
	/** The session property under which a project holds the build information it was created with. */
	public static final QualifiedName BUILD_INFO = new QualifiedName("org.eclipse.cdt.managedbuilder.core", "buildInfo");

	/** The build information of the resource's project, or null when it has none. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		try {
			return (IManagedBuildInfo) resource.getProject().getSessionProperty(BUILD_INFO);
		} catch (CoreException e) {
			return null;
		}
	}

	/** Writes the settings of every configuration to .cproject; false when that fails. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		IFile file = project.getFile(".cproject");
		ByteArrayInputStream settings = new ByteArrayInputStream(getBuildInfo(project).toString().getBytes(StandardCharsets.UTF_8));
		try {
			if(file.exists())
				file.setContents(settings, force, false, null);
			else
				file.create(settings, force, null);
			return true;
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) throws BuildException {
		IOption own = holder.getOptionToSet(option, false);
		own.setValue(value);
		return own;
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, boolean value) throws BuildException {
		IOption own = holder.getOptionToSet(option, false);
		own.setValue(value);
		return own;
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value) throws BuildException {
		IOption own = holder.getOptionToSet(option, false);
		own.setValue(value);
		return own;
	}
}
