// Stand-in for Eclipse CDT: a toolchain or a tool, which holds build options.
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {
	/** The option with this id, or null when there is none. */
	IOption getOptionById(String id);

	/** The holder's own copy of the option, made first when the option is a shared definition. */
	IOption getOptionToSet(IOption option, boolean adjustExtension) throws BuildException;
}
