// Stand-in for Eclipse CDT: one argument that a template hands to a process step.
package org.eclipse.cdt.core.templateengine.process;

public class ProcessArgument {
	private final String simpleValue;

	public ProcessArgument(String simpleValue) {
		this.simpleValue = simpleValue;
	}

	public String getSimpleValue() {
		return simpleValue;
	}
}
