// Stand-in for Eclipse CDT: the project template that a process step belongs to.
package org.eclipse.cdt.core.templateengine;

public class TemplateCore {
}
