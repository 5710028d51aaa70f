/*
 * Prepares every configuration of a new RISC-V cross-build project named by the first process
 * argument. For each configuration it sets builder targets and a post-build step that turns the
 * ELF into rom.hex, then sets target ISA and ABI options on the toolchain. It then sets include
 * paths, C++ language switches and linker options on tools picked by base id. Every step sits in
 * its own try block, so a failure is printed or ignored while the remaining steps and
 * configurations still run. The method itself has no statement that throws
 * ProcessFailureException.
 */
package ru.brineza.cdt.managedbuilder.templateengine.processes;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SetQuickStartBuilderSettings extends ProcessRunner {
	@Override
	public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor) throws ProcessFailureException {
		String projectName = args[0].getSimpleValue();
		IProject projectHandle = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(projectHandle).getManagedProject().getConfigurations();

		// configs[0] is read with no check, so at least one configuration is expected.
		System.out.println(configs[0].getToolChain().getBaseId());

		for(IConfiguration config: configs) {
			try {
				IBuilder builder = config.getBuilder();
				builder.setBuildPath("${workspace_loc:/" + projectName + "}");
				builder.setCleanBuildEnable(true);
				builder.setIncrementalBuildTarget("all");
				builder.setManagedBuildOn(true);
				// objcopy keeps only .text, .rodata and .data, shifts each down by 0x10000000, and
				// writes 4-byte reversed words in verilog format; for example, code linked at
				// 0x10000100 lands at 0x100 in rom.hex. This step sits after the builder setters
				// in the same try, so a CoreException there skips it.
				config.setPostbuildStep("${cross_prefix}${cross_objcopy}${cross_suffix} -O verilog --only-section=.text --only-section=.rodata --only-section=.data  --change-section-address .text-0x10000000 --change-section-address .rodata-0x10000000 --change-section-address .data-0x10000000 --reverse-bytes=4 --verilog-data-width 4 \"$(BUILD_ARTIFACT_NAME).elf\" \"rom.hex\"");
			}
			catch(CoreException ce) {
				System.out.println(ce.getMessage());
			}
			
			IToolChain toolchain = config.getToolChain();
			
			try {
				// A BuildException from any of these calls skips the rest of the toolchain options
				// for this configuration and is not reported. Enumerated options are given the id
				// of the chosen value rather than plain text.
				ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.base"), "ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.arch.rv32i");
				ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.multiply"), true);
				ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.compressed"), true);
				ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.compressed"), true);
				ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.abi.integer"), "ilg.gnumcueclipse.managedbuild.cross.riscv.option.abi.integer.ilp32");
			} catch (BuildException e1) {
			}
			
			for(ITool tool: toolchain.getTools()) {
				// Prints each tool's full id before matching, whether or not any branch below
				// applies.
				System.out.println(tool.getId());
				// Each option below has its own try, so a failing setOption prints its trace and
				// the next option is still set.
				if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.cpp.compiler")) {					
					IOption includePath = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.compiler.include.paths");
					try {
						// The path is wrapped in quotes so a project folder with spaces stays one
						// argument. workspace_loc with ${ProjName} expands to the project's src
						// folder at build time.
						ManagedBuildManager.setOption(config, tool, includePath, new String[] {"\"${workspace_loc:/${ProjName}/src}\""});
					} catch (BuildException e) {
						e.printStackTrace();
					}
					
					IOption noexceptions = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.compiler.noexceptions");
					try {
						ManagedBuildManager.setOption(config, tool, noexceptions, true);
					} catch (BuildException e) {
						e.printStackTrace();
					}
					
					IOption nortti = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.compiler.nortti");
					try {
						ManagedBuildManager.setOption(config, tool, nortti, true);
					} catch (BuildException e) {
						e.printStackTrace();
					}
				}
				else if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.c.compiler")) {
					IOption includePath = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.c.compiler.include.paths");
					try {
						ManagedBuildManager.setOption(config, tool, includePath, new String[] {"\"${workspace_loc:/${ProjName}/src}\""});
					} catch (BuildException e) {
						e.printStackTrace();
					}
				}
				else if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.cpp.linker")) {
					// The linker script path points at startup/work.ld inside the project and is
					// quoted like the include paths.
					IOption script = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.linker.scriptfile");
					try {
						ManagedBuildManager.setOption(config, tool, script, new String[] {"\"${workspace_loc:/${ProjName}/startup/work.ld}\""});
					} catch (BuildException e) {
						e.printStackTrace();
					}
					
					// nostart and gcsections are independent booleans, so a failure on one still
					// lets the other be set.
					IOption nostart = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.linker.nostart");
					try {
						ManagedBuildManager.setOption(config, tool, nostart, true);
					} catch (BuildException e) {
						e.printStackTrace();
					}
					
					IOption removeunused = tool.getOptionById("ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.linker.gcsections");
					try {
						ManagedBuildManager.setOption(config, tool, removeunused, true);
					} catch (BuildException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
