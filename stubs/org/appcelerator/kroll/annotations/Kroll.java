// Stands in for the Titanium runtime's Kroll annotations: the marks the host reads off a module.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public @interface Kroll {
	@Retention(RetentionPolicy.RUNTIME)
	@interface module {}

	@Retention(RetentionPolicy.RUNTIME)
	@interface method {}

	@Retention(RetentionPolicy.RUNTIME)
	@interface onAppCreate {}

	@Retention(RetentionPolicy.RUNTIME)
	@interface argument {
		boolean optional() default false;
	}
}
