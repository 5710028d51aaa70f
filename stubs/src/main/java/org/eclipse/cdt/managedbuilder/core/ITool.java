// Stand-in for Eclipse CDT: one tool of a toolchain.
package org.eclipse.cdt.managedbuilder.core;

public interface ITool extends IHoldsOptions {
	String getId();

	String getBaseId();

	void setToolCommand(String command);
}
