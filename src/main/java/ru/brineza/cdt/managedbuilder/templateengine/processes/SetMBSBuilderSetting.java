/*
 * Sets up the build configurations of a new SDCC project named by the first process argument,
 * after printing a fixed trace line. Each configuration is matched by exact base id to pick its
 * artifact extension and post-build step. Its builder is then given the project root as build path
 * with clean and all targets. Its tools get command lines picked by tool base id. The project's
 * build info is written once, after the loop over all configurations.
 */
package ru.brineza.cdt.managedbuilder.templateengine.processes;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SetMBSBuilderSetting extends ProcessRunner {
	@Override
	public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor) throws ProcessFailureException {
		System.out.println("test setMBSBuilderSetting");

		String projectName = args[0].getSimpleValue();
		IProject projectHandle = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(projectHandle).getManagedProject().getConfigurations();

		// At least one configuration is needed, because configs[0] is read before the try and an
		// empty array fails outside the ProcessFailureException wrapping.
		System.out.println(configs[0].getToolChain().getBaseId());

		try {
			for(IConfiguration config: configs) {
				if(config.getBaseId().equals("cdt.managedbuild.config.sdcc.exe.release"))
					config.setArtifactExtension("hex");
				else if(config.getBaseId().equals("cdt.managedbuild.config.sdcc.exe.debug")) {
					config.setArtifactExtension("ihx");
					config.setPostbuildStep("packihx ${ProjName}.ihx > ${ProjName}.hex");
				}
				
				try {
					IBuilder builder = config.getBuilder();
					// The workspace_loc variable is expanded at build time to the project's
					// folder, which becomes the builder's working directory.
					builder.setBuildPath("${workspace_loc:/" + projectName + "}");
					builder.setCleanBuildEnable(true);
					builder.setCleanBuildTarget("clean");
					builder.setIncrementalBuildTarget("all");
					builder.setManagedBuildOn(true);
				}
				catch(CoreException ce) {
					System.out.println(ce.getMessage());
				}
				
				IToolChain toolchain = config.getToolChain();
				for(ITool tool: toolchain.getTools()) {
					if(tool.getBaseId().equals("cdt.managedbuild.tool.sdcc.c.compiler.exe.release"))
						tool.setToolCommand("sdcc -c");
					if(tool.getBaseId().equals("cdt.managedbuild.tool.sdcc.c.linker.exe.release"))
						tool.setToolCommand("sdcc --iram-size 128 --xram-size 256 --code-size 4096 --code-loc 0 --xram-loc 0");
					// The assembler is matched by a single base id, so whichever configuration
					// owns that tool receives the sdas8051 command.
					if(tool.getBaseId().equals("cdt.managedbuild.tool.sdcc.assembler.exe.base"))
						tool.setToolCommand("sdas8051 -l");
					if(tool.getBaseId().equals("cdt.managedbuild.tool.sdcc.c.compiler.exe.debug"))
						tool.setToolCommand("sdcc --debug -c");
					if(tool.getBaseId().equals("cdt.managedbuild.tool.sdcc.c.linker.exe.debug"))
						tool.setToolCommand("sdcc --debug --iram-size 128 --xram-size 256 --code-size 4096 --code-loc 0 --xram-loc 0");
				}
			}
			ManagedBuildManager.saveBuildInfo(projectHandle, true);
		}
		catch(Exception e) {
			// Any exception not caught per configuration, whether from the setters or from the
			// save, stops the remaining configurations and is rethrown here.
			throw new ProcessFailureException("Failed to configure project settings.", e);
		}
	}
}
