// Stand-in for Eclipse CDT: the toolchain of a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {
	String getBaseId();

	ITool[] getTools();
}
