// Stand-in for Eclipse CDT: a toolchain or a tool, which holds build options.
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {
	/** The option with this id, or null when there is none. */
	IOption getOptionById(String id);
}
