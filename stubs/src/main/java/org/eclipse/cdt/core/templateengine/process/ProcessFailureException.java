// Stand-in for Eclipse CDT: thrown by a process step that could not do its work.
package org.eclipse.cdt.core.templateengine.process;

public class ProcessFailureException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
