/*
 * Holds the terms of one license: a host name, start and end times as longs, activation keys,
 * class references for dependencies, an activation executor and a host name verifier, plus
 * free-form string properties. The constructor copies the lists and the map, so later changes to
 * the caller's collections don't reach the license. The collection getters hand out read-only
 * views of those copies.
 */
package com.dorlenex.licensing.internal.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class License implements Serializable {
  
  private static final long serialVersionUID = -6124310945914973947L;
  
  private final String hostName;
  private final long startDate;
  private final long endDate;
  private final List<String> activationKeys;
  private final List<ClassReference> dependencies;
  private final ClassReference activationExecutor;
  private final ClassReference hostNameVerifier;
  private final Map<String, String> properties;
  
  public License(String hostName, long startDate, long endDate, List<String> activationKeys, List<ClassReference> dependencies, ClassReference activationExecutor, ClassReference hostNameVerifier, Map<String, String> properties) {
    this.hostName = hostName;
    this.startDate = startDate;
    this.endDate = endDate;
    // Copying through the ArrayList and HashMap constructors means a null list or map argument
    // fails here with a NullPointerException, so construction never leaves these fields null.
    this.activationKeys = new ArrayList<String>(activationKeys);
    this.dependencies = new ArrayList<ClassReference>(dependencies);
    this.activationExecutor = activationExecutor;
    this.hostNameVerifier = hostNameVerifier;
    this.properties = new HashMap<String, String>(properties);
  }

  public String getHostName() {
    return this.hostName;
  }
  
  public long getStartDate() {
    return this.startDate;
  }

  public long getEndDate() {
    return this.endDate;
  }
  
  public List<String> getActivationKeys() {
    // The constructor never sets this to null, so this branch only matters for an instance whose
    // field was not filled by that constructor.
    if (this.activationKeys == null) {
      return Collections.emptyList();
    } else {
      // The view is backed by the private copy; calling add, set or remove on it throws
      // UnsupportedOperationException.
      return Collections.unmodifiableList(this.activationKeys);
    }
  }
  
  public List<ClassReference> getDependencies() {
    if (this.dependencies == null) {
      return Collections.emptyList();
    } else {
      return Collections.unmodifiableList(this.dependencies);
    }
  }
  
  public ClassReference getActivationExecutor() {
    return this.activationExecutor;
  }

  public ClassReference getHostNameVerifier() {
    return this.hostNameVerifier;
  }

  /**
   * Same pattern as the list getters: an empty map for a null field, otherwise a read-only view.
   */
  public Map<String, String> getProperties() {
    if (this.properties == null) {
      return Collections.emptyMap();
    } else {
      return Collections.unmodifiableMap(this.properties);
    }
  }
}
