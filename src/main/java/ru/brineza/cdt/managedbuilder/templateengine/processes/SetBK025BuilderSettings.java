/*
 * Adjusts every build configuration of a newly created SDCC managed-build project whose name is
 * the first process argument. Release and debug configurations are told apart by exact base id.
 * Each gets its own output extension, and debug also gets a packing step. Every configuration then
 * gets builder targets and tool command lines chosen by tool base id. All edits go to the
 * configuration objects and are persisted by one saveBuildInfo call after the loop.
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

public class SetBK025BuilderSettings extends ProcessRunner {
	@Override
	public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor) throws ProcessFailureException {
		String projectName = args[0].getSimpleValue();
		IProject projectHandle = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(projectHandle).getManagedProject().getConfigurations();

		// configs[0] is read outside the try, so an empty configuration array raises an exception
		// that is not wrapped in a ProcessFailureException.
		System.out.println(configs[0].getToolChain().getBaseId());

		try {
			for(IConfiguration config: configs) {
				if(config.getBaseId().equals("cdt.managedbuild.config.sdcc.exe.release"))
					config.setArtifactExtension("hex");
				else if(config.getBaseId().equals("cdt.managedbuild.config.sdcc.exe.debug")) {
					// Debug links to .ihx, and the post-build packihx call writes ProjName.hex
					// from it, so both configurations still yield a .hex file.
					config.setArtifactExtension("ihx");
					config.setPostbuildStep("packihx ${ProjName}.ihx > ${ProjName}.hex");
				}
				
				// A CoreException from the builder is only printed, so the tool commands and the
				// final save still run for this configuration.
				try {
					IBuilder builder = config.getBuilder();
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
					// Both linker commands carry the same memory flags, and debug adds only
					// --debug, so any layout change has to be made in both strings.
					if(tool.getBaseId().equals("cdt.managedbuild.tool.sdcc.c.linker.exe.release"))
						tool.setToolCommand("sdcc --iram-size 128 --xram-size 256 --code-size 4096 --code-loc 0 --xram-loc 0");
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
			throw new ProcessFailureException("Failed to configure project settings.", e);
		}
	}
}
