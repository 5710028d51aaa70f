// Stand-in for Eclipse CDT: one build option; a value that does not fit its value type is refused.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;

	int getValueType();

	void setValue(String value) throws BuildException;

	void setValue(boolean value) throws BuildException;

	void setValue(String[] value) throws BuildException;
}
