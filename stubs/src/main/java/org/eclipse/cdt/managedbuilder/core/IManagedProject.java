// Stand-in for Eclipse CDT: a managed project and its build configurations.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
	IConfiguration[] getConfigurations();
}
