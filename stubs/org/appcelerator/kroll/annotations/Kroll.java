// Stands in for the Titanium runtime's Kroll annotations: the marks the host reads off a module.
package org.appcelerator.kroll.annotations;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;

public @interface Kroll {
	@Retention(RUNTIME)
	@interface module {}

	@Retention(RUNTIME)
	@interface method {}

	@Retention(RUNTIME)
	@interface onAppCreate {}

	@Retention(RUNTIME)
	@interface argument {
		boolean optional() default false;
	}
}
