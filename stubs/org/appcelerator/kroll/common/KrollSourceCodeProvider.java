// Stands in for the Titanium runtime's KrollSourceCodeProvider: gives a module's JavaScript.
package org.appcelerator.kroll.common;

public interface KrollSourceCodeProvider {
	String getSourceCode();

	String getSourceCode(String moduleId);
}
