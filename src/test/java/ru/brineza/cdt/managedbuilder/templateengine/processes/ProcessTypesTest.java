/*
 * Runs template process types end to end and checks the settings they leave behind. Before any
 * test, the class starts one Equinox framework in a temporary folder and keeps the reflected
 * TemplateHost.run method. Each test writes toolchain text into that folder, runs the named
 * process type on a new project, and splits the returned report into lines. The assertions check
 * that the expected lines appear anywhere in the report, and whether the last line gives the saved
 * .cproject location or "saved: no". All tests share one workspace, so each project name is used
 * only once, because TemplateHost creates the project anew on every run.
 */
package ru.brineza.cdt.managedbuilder.templateengine.processes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.brineza.cdt.host.Launcher;

/**
 * Runs the registered process types on new projects in a real Eclipse workspace, the way CDT does
 * after it creates a project from a template, and checks the settings read back afterwards.
 */
class ProcessTypesTest {
	/**
	 * Each report line starts with a configuration's base id and ": ", the prefix
	 * ManagedProject.toString writes for it.
	 */
	private static final String RELEASE = "cdt.managedbuild.config.sdcc.exe.release: ";
	private static final String DEBUG = "cdt.managedbuild.config.sdcc.exe.debug: ";
	private static final String RISCV = "ilg.gnumcueclipse.managedbuild.cross.riscv.";
	private static final String RISCV_DEBUG = RISCV + "config.elf.debug: ";
	/**
	 * CPP and LINKER are prefixes of tool option lines that a test completes with the option's
	 * last part; for example, CPP + "nortti = true" reads "...config.elf.debug: tool
	 * ...tool.cpp.compiler option ...option.cpp.compiler.nortti = true".
	 */
	private static final String CPP = RISCV_DEBUG + "tool " + RISCV + "tool.cpp.compiler option " + RISCV + "option.cpp.compiler.";
	private static final String C_INCLUDE = RISCV_DEBUG + "tool " + RISCV + "tool.c.compiler option " + RISCV + "option.c.compiler.include.paths = [\"${workspace_loc:/${ProjName}/src}\"]";
	private static final String LINKER = RISCV_DEBUG + "tool " + RISCV + "tool.cpp.linker option " + RISCV + "option.cpp.linker.";
	/** The options that both RISC-V quick-start steps set. */
	private static final List<String> QUICK_START_OPTIONS = List.of(
		RISCV_DEBUG + "option " + RISCV + "option.target.isa.base = " + RISCV + "option.target.arch.rv32i",
		RISCV_DEBUG + "option " + RISCV + "option.target.isa.multiply = true",
		RISCV_DEBUG + "option " + RISCV + "option.target.isa.compressed = true",
		RISCV_DEBUG + "option " + RISCV + "option.target.abi.integer = " + RISCV + "option.abi.integer.ilp32",
		RISCV + "config.elf.release: option " + RISCV + "option.target.abi.integer = " + RISCV + "option.abi.integer.ilp32",
		C_INCLUDE,
		CPP + "include.paths = [\"${workspace_loc:/${ProjName}/src}\"]",
		CPP + "noexceptions = true",
		CPP + "nortti = true",
		LINKER + "scriptfile = [\"${workspace_loc:/${ProjName}/startup/work.ld}\"]",
		LINKER + "nostart = true",
		LINKER + "gcsections = true");

	/**
	 * The folder is static, so every test shares it; it holds the workspace, the configuration
	 * area and the toolchain files.
	 */
	@TempDir
	static Path folder;
	/**
	 * The method belongs to the TemplateHost class loaded by the framework's bundle, so it can
	 * only be called through reflection.
	 */
	private static Method run;

	@BeforeAll
	static void start() throws Exception {
		run = Launcher.start(folder);
	}

	@AfterAll
	static void stop() throws Exception {
		EclipseStarter.shutdown();
	}

	@Test
	void sdccSettingsUnderBothNames() throws Exception {
		// Both ids must produce the same sdcc settings; each run uses the id as its project name,
		// so the two projects differ, and the expected build path differs with them.
		for(String processType: List.of("SetBK025BuilderSettings", "SetMBSBuilderSetting")) {
			List<String> report = run(processType, processType, toolchain("sdcc"));
			String builder = "builder build path ${workspace_loc:/" + processType + "}, clean build true, clean target clean, incremental target all, managed build true";
			assertHas(report, RELEASE + "artifact extension hex", RELEASE + "post-build step (not set)", RELEASE + builder,
				RELEASE + "tool cdt.managedbuild.tool.sdcc.c.compiler.exe.release command sdcc -c",
				RELEASE + "tool cdt.managedbuild.tool.sdcc.c.linker.exe.release command sdcc --iram-size 128 --xram-size 256 --code-size 4096 --code-loc 0 --xram-loc 0",
				RELEASE + "tool cdt.managedbuild.tool.sdcc.assembler.exe.base command sdas8051 -l",
				DEBUG + "artifact extension ihx", DEBUG + "post-build step packihx ${ProjName}.ihx > ${ProjName}.hex", DEBUG + builder,
				DEBUG + "tool cdt.managedbuild.tool.sdcc.c.compiler.exe.debug command sdcc --debug -c",
				DEBUG + "tool cdt.managedbuild.tool.sdcc.c.linker.exe.debug command sdcc --debug --iram-size 128 --xram-size 256 --code-size 4096 --code-loc 0 --xram-loc 0",
				DEBUG + "tool cdt.managedbuild.tool.sdcc.assembler.exe.base command sdas8051 -l");
			// The last report line is "saved: " followed by the .cproject location, which ends in
			// /<project>/.cproject only when the file was written.
			assertTrue(report.get(report.size() - 1).endsWith("/" + processType + "/.cproject"), "saved");
		}
	}

	@Test
	void riscvQuickStartSettingsStayUnsaved() throws Exception {
		// The quick-start step is expected not to write .cproject, so the report must end with
		// "saved: no".
		List<String> report = run("SetQuickStartBuilderSettings", "quick", toolchain("riscv"));
		assertHas(report, QUICK_START_OPTIONS);
		assertHas(report, List.of(RISCV_DEBUG + "builder build path ${workspace_loc:/quick}, clean build true, clean target (not set), incremental target all, managed build true",
			RISCV_DEBUG + "post-build step ${cross_prefix}${cross_objcopy}${cross_suffix} -O verilog --only-section=.text --only-section=.rodata --only-section=.data  --change-section-address .text-0x10000000 --change-section-address .rodata-0x10000000 --change-section-address .data-0x10000000 --reverse-bytes=4 --verilog-data-width 4 \"$(BUILD_ARTIFACT_NAME).elf\" \"rom.hex\"",
			"saved: no"));
	}

	@Test
	void tp194QuickStartSettingsAreSaved() throws Exception {
		List<String> report = run("SetTP194QuickStartBuilderSettings", "tp194", toolchain("riscv"));
		assertHas(report, QUICK_START_OPTIONS);
		assertHas(report, List.of(RISCV_DEBUG + "builder build path ${workspace_loc:/tp194}, clean build true, clean target (not set), incremental target all, managed build true",
			RISCV_DEBUG + "option " + RISCV + "option.warnings.allwarn = true",
			RISCV_DEBUG + "option " + RISCV + "option.warnings.extrawarn = true",
			RISCV_DEBUG + "tool " + RISCV + "tool.assembler option " + RISCV + "option.assembler.usepreprocessor = true"));
		assertTrue(report.get(report.size() - 1).endsWith("/tp194/.cproject"), "saved");
	}

	@Test
	void configurationsAndToolsOfOtherBaseIdsKeepTheirSettings() throws Exception {
		// The extra configuration has a base id and a tool that the step does not know; the
		// assertions expect its extension, post-build step and tool command to stay as read.
		List<String> report = run("SetBK025BuilderSettings", "other", toolchain("sdcc") + "configuration other.config other.toolchain\ntool other.tool other-cc\n");
		assertHas(report, List.of("other.config: artifact extension (not set)", "other.config: post-build step (not set)", "other.config: tool other.tool command other-cc"));
	}

	@Test
	void tp194ReportsMissingAndUnknownOptionsAndStillSaves() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Captures stderr with auto-flush so the reported option problems can be searched; the
		// finally block restores the real stream for the other tests.
		System.setErr(new PrintStream(err, true));
		try {
			// "libraries" is not a known value type, so allwarn gets type -1, which is the "(-1)"
			// expected on stderr. The second replace deletes extrawarn's line, so looking up that
			// option finds nothing.
			String toolchain = toolchain("riscv").replace("option.warnings.allwarn boolean", "option.warnings.allwarn libraries")
				.replace("option " + RISCV + "option.warnings.extrawarn boolean\n", "");
			List<String> report = run("SetTP194QuickStartBuilderSettings", "missing", toolchain);
			assertHas(report, QUICK_START_OPTIONS);
			// An option of type -1 refuses every setValue, so allwarn is never given a value.
			assertHas(report, List.of(RISCV_DEBUG + "option " + RISCV + "option.warnings.allwarn = (not set)"));
			assertTrue(report.get(report.size() - 1).endsWith("/missing/.cproject"), "saved");
			assertTrue(err.toString().contains(RISCV + "option.warnings.extrawarn"), "missing option reported");
			assertTrue(err.toString().contains("(-1): " + RISCV + "option.warnings.allwarn"), "unknown type reported");

			// A configuration with an unknown base id and no options: the step is still expected
			// to save .cproject.
			List<String> none = run("SetTP194QuickStartBuilderSettings", "none", "configuration a.config a.toolchain\n");
			assertTrue(none.get(none.size() - 1).endsWith("/none/.cproject"), "builder settings saved");
		} finally {
			System.setErr(stderr);
		}
	}

	@Test
	void valueOfAnotherTypeEndsTheToolInTp194AndIsCaughtInQuickStart() throws Exception {
		// Declaring include.paths as boolean makes its String[] value fail. TP194 is expected to
		// leave the remaining C++ compiler options unset while other tools are still set. Quick
		// start is expected to skip only that one option.
		String toolchain = toolchain("riscv").replace("cpp.compiler.include.paths includePath", "cpp.compiler.include.paths boolean");
		assertHas(run("SetTP194QuickStartBuilderSettings", "wrong-tp194", toolchain),
			List.of(CPP + "include.paths = (not set)", CPP + "noexceptions = (not set)", C_INCLUDE, LINKER + "nostart = true"));
		assertHas(run("SetQuickStartBuilderSettings", "wrong-quick", toolchain),
			List.of(CPP + "include.paths = (not set)", CPP + "noexceptions = true", CPP + "nortti = true"));
	}

	private static String toolchain(String name) throws Exception {
		// The path is relative, so it resolves against the working directory, which must contain
		// the stubs folder.
		return Files.readString(Path.of("stubs", name + ".toolchain"));
	}

	/** Runs the process type on a new project with the configurations of the toolchain text. */
	private static List<String> run(String processType, String project, String toolchain) throws Exception {
		// A later run with the same project name would overwrite this file.
		Path file = Files.writeString(folder.resolve(project + ".toolchain"), toolchain);
		try {
			// TemplateHost matches its id against the namespace plus the process type name, hence
			// the prefix. split drops the report's trailing empty line.
			return List.of(((String) run.invoke(null, "ru.brineza.cdt.managedbuilder." + processType, project, file.toString())).split("\n"));
		} catch(InvocationTargetException e) {
			// Rethrows the step's own exception rather than the reflection wrapper, so a failure
			// shows its real cause.
			throw (Exception) e.getCause();
		}
	}

	private static void assertHas(List<String> report, String... lines) {
		assertHas(report, List.of(lines));
	}

	private static void assertHas(List<String> report, List<String> lines) {
		// removeAll takes out every expected line found in the report, so order and extra report
		// lines do not matter. Whatever is left is missing and is shown with the whole report.
		List<String> missing = new ArrayList<>(lines);
		missing.removeAll(report);
		assertTrue(missing.isEmpty(), () -> "missing " + missing + " in\n" + String.join("\n", report));
	}
}
