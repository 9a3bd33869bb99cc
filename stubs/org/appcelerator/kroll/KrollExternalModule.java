// Stands in for the Titanium runtime's KrollExternalModule: a module with native bindings to load.
package org.appcelerator.kroll;

public interface KrollExternalModule {
	void bootstrap();
}
