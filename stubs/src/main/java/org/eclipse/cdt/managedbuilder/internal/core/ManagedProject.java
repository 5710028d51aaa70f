// Stand-in for Eclipse CDT: the build model of a managed project. CDT builds it from the
// toolchain's definitions; here it is read from a toolchain file, an entry a line:
//   configuration <base id>[,<base id>...] <toolchain base id>
//   tool <base id> <command>
//   option <id> <value type: boolean, enumerated, string, stringList or includePath>
// An option before the first tool of a configuration line belongs to the toolchain, else to the
// tool above it; # starts a comment. As in CDT, the configurations named on the line share each
// option's definition; ManagedBuildManager.setOption gives a configuration its own copy, and only
// those copies are its settings.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class ManagedProject implements IManagedBuildInfo, IManagedProject {
	/** The value types in the order of their IOption constants. */
	private static final List<String> VALUE_TYPES = List.of("boolean", "enumerated", "string", "stringList", "includePath");

	private final List<Configuration> configurations = new ArrayList<>();
	private int toolCount;

	public static ManagedProject read(List<String> lines) {
		ManagedProject project = new ManagedProject();
		List<Configuration> block = new ArrayList<>();
		List<Holder> holders = new ArrayList<>();
		for(String line: lines) {
			String[] words = line.trim().split("\\s+", 3);
			if(words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			if(words.length < 3)
				throw new IllegalArgumentException("not a toolchain line: " + line);
			switch(words[0]) {
				case "configuration":
					block.clear();
					holders.clear();
					for(String baseId: words[1].split(",")) {
						Configuration config = new Configuration(baseId, new ToolChain(words[2]));
						project.configurations.add(config);
						block.add(config);
						holders.add(config.toolChain);
					}
					break;
				case "tool":
					holders.clear();
					for(Configuration config: block) {
						// CDT derives a tool's id from its base id plus a generated number; here
						// the number is a count over the whole project, so the same toolchain text
						// always gives the same ids.
						Tool tool = new Tool(words[1] + "." + ++project.toolCount, words[1], words[2]);
						config.toolChain.tools.add(tool);
						holders.add(tool);
					}
					break;
				case "option":
					// CDT reads option definitions from the toolchain's plug-in descriptions, not
					// from text. Here an unknown type word gives value type -1, which every
					// setValue refuses.
					Option definition = new Option(words[1], VALUE_TYPES.indexOf(words[2]), true);
					for(Holder holder: holders)
						holder.options.add(definition);
					break;
				default:
					throw new IllegalArgumentException("not a toolchain line: " + line);
			}
		}
		return project;
	}

	/**
	 * In CDT the build info and the managed project are separate objects; here one object is both,
	 * so this returns itself.
	 */
	@Override
	public IManagedProject getManagedProject() {
		return this;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}

	/** The settings of every configuration, a line each. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for(Configuration config: configurations) {
			String prefix = config.baseId + ": ";
			Builder builder = config.builder;
			text.append(prefix).append("toolchain ").append(config.toolChain.baseId).append('\n')
				.append(prefix).append("artifact extension ").append(text(config.artifactExtension)).append('\n')
				.append(prefix).append("post-build step ").append(text(config.postbuildStep)).append('\n')
				.append(prefix).append("builder build path ").append(text(builder.buildPath))
				.append(", clean build ").append(builder.cleanBuild)
				.append(", clean target ").append(text(builder.cleanTarget))
				.append(", incremental target ").append(text(builder.incrementalTarget))
				.append(", managed build ").append(builder.managedBuild).append('\n');
			config.toolChain.describe(prefix, text);
			for(Tool tool: config.toolChain.tools) {
				text.append(prefix).append("tool ").append(tool.baseId).append(" command ").append(tool.command).append('\n');
				tool.describe(prefix + "tool " + tool.baseId + " ", text);
			}
		}
		return text.toString();
	}

	private static String text(Object value) {
		return value == null ? "(not set)" : value instanceof String[] ? Arrays.toString((String[]) value) : value.toString();
	}

	private static class Configuration implements IConfiguration {
		final String baseId;
		final ToolChain toolChain;
		final Builder builder = new Builder();
		String artifactExtension;
		String postbuildStep;

		Configuration(String baseId, ToolChain toolChain) {
			this.baseId = baseId;
			this.toolChain = toolChain;
		}

		@Override
		public String getBaseId() {
			return baseId;
		}

		@Override
		public void setArtifactExtension(String extension) {
			artifactExtension = extension;
		}

		@Override
		public void setPostbuildStep(String step) {
			postbuildStep = step;
		}

		@Override
		public IBuilder getBuilder() {
			return builder;
		}

		@Override
		public IToolChain getToolChain() {
			return toolChain;
		}
	}

	private static class Builder implements IBuilder {
		String buildPath;
		boolean cleanBuild;
		String cleanTarget;
		String incrementalTarget;
		boolean managedBuild;

		@Override
		public void setBuildPath(String path) {
			buildPath = path;
		}

		@Override
		public void setCleanBuildEnable(boolean enabled) {
			cleanBuild = enabled;
		}

		@Override
		public void setCleanBuildTarget(String target) {
			cleanTarget = target;
		}

		@Override
		public void setIncrementalBuildTarget(String target) {
			incrementalTarget = target;
		}

		@Override
		public void setManagedBuildOn(boolean on) {
			managedBuild = on;
		}
	}

	private static class Holder implements IHoldsOptions {
		final List<Option> options = new ArrayList<>();

		@Override
		public IOption getOptionById(String id) {
			for(Option option: options)
				if(option.id.equals(id))
					return option;
			return null;
		}

		@Override
		public IOption getOptionToSet(IOption option, boolean adjustExtension) {
			Option definition = (Option) option;
			if(!definition.extension)
				return definition;
			Option own = new Option(definition.id, definition.valueType, false);
			options.set(options.indexOf(definition), own);
			return own;
		}

		void describe(String prefix, StringBuilder text) {
			for(Option option: options)
				text.append(prefix).append("option ").append(option.id).append(" = ").append(text(option.extension ? null : option.value)).append('\n');
		}
	}

	private static class ToolChain extends Holder implements IToolChain {
		final String baseId;
		final List<Tool> tools = new ArrayList<>();

		ToolChain(String baseId) {
			this.baseId = baseId;
		}

		@Override
		public String getBaseId() {
			return baseId;
		}

		@Override
		public ITool[] getTools() {
			return tools.toArray(new ITool[0]);
		}
	}

	private static class Tool extends Holder implements ITool {
		final String id;
		final String baseId;
		String command;

		Tool(String id, String baseId, String command) {
			this.id = id;
			this.baseId = baseId;
			this.command = command;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getBaseId() {
			return baseId;
		}

		@Override
		public void setToolCommand(String command) {
			this.command = command;
		}
	}

	private static class Option implements IOption {
		final String id;
		final int valueType;
		/** A toolchain's definition, shared by configurations, not one configuration's own. */
		final boolean extension;
		Object value;

		Option(String id, int valueType, boolean extension) {
			this.id = id;
			this.valueType = valueType;
			this.extension = extension;
		}

		@Override
		public int getValueType() {
			return valueType;
		}

		@Override
		public void setValue(String value) throws BuildException {
			store(value, STRING, ENUMERATED);
		}

		@Override
		public void setValue(boolean value) throws BuildException {
			store(value, BOOLEAN, BOOLEAN);
		}

		@Override
		public void setValue(String[] value) throws BuildException {
			store(value, STRING_LIST, INCLUDE_PATH);
		}

		private void store(Object value, int type, int otherType) throws BuildException {
			if(valueType != type && valueType != otherType)
				throw new BuildException("Option " + id + " does not take the value " + text(value));
			this.value = value;
		}
	}
}
