/*
 * An immutable, serializable pair naming a class by the bundle that holds it and its class name,
 * printed as bundle/className.
 */
package com.dorlenex.licensing.internal.license;

import java.io.Serializable;

public class ClassReference implements Serializable {
  
  private static final long serialVersionUID = 392127254451697598L;
  
  private final String bundle;
  private final String className;

  public ClassReference(String bundle, String className) {
    this.bundle = bundle;
    this.className = className;
  }

  public String getBundle() {
    return this.bundle;
  }
  
  public String getClassName() {
    return this.className;
  }

  @Override
  public String toString() {
    // For bundle "a.b" and class "x.Y" this gives "a.b/x.Y"; a null part prints as "null".
    return this.bundle + '/' + this.className;
  }
}
