/*
 * Stand-in for the Crosswalk runtime's annotation (no registry serves the runtime): it marks the
 * methods that a page may call on an object added with XWalkView.addJavascriptInterface.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
