// Stand-in for Eclipse CDT: a template process step, registered as the processRunner of a
// processType in the extension point org.eclipse.cdt.core.templateProcessTypes.
package org.eclipse.cdt.core.templateengine.process;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class ProcessRunner {
	public abstract void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor) throws ProcessFailureException;
}
