// Stand-in for Eclipse CDT: one build configuration of a managed project.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	String getBaseId();

	void setArtifactExtension(String extension);

	void setPostbuildStep(String step);

	IBuilder getBuilder();

	IToolChain getToolChain();
}
