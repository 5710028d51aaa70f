// Stand-in for Eclipse CDT's part around a template process step; runs inside the framework.
// It creates the project with the configurations of a toolchain file, runs the step that the
// process type id names, and reports every configuration's settings and whether they were saved.
package ru.brineza.cdt.host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class TemplateHost {
	public static String run(String processId, String projectName, String toolchainFile) throws Exception {
		ProcessRunner runner = null;
		for(IConfigurationElement type: Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.core.templateProcessTypes"))
			if(processId.equals(type.getNamespaceIdentifier() + "." + type.getAttribute("name")))
				runner = (ProcessRunner) type.createExecutableExtension("processRunner");
		if(runner == null)
			throw new IllegalArgumentException("Unknown process type: " + processId);

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		project.create(null);
		project.open(null);
		ManagedProject buildInfo = ManagedProject.read(Files.readAllLines(Path.of(toolchainFile)));
		project.setSessionProperty(ManagedBuildManager.BUILD_INFO, buildInfo);

		runner.process(new TemplateCore(), new ProcessArgument[] {new ProcessArgument(projectName)}, processId, new NullProgressMonitor());

		IFile saved = project.getFile(".cproject");
		return buildInfo + "saved: " + (saved.exists() ? saved.getLocation() : "no") + "\n";
	}
}
