// Stand-in for the Niagara runtime's javax.baja.license.Feature: a licensed feature with its attributes (the stand-in never grants one).
package javax.baja.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Feature
{
  // Package-private: only a licence manager of this package could make one, and the stand-in's never does.
  Feature(String vendor, String name, Map<String, String> attributes)
  {
    this.vendor = vendor;
    this.name = name;
    this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
  }

  /** The attribute as a boolean ("true"/"false"), or def when absent or not a boolean. */
  public boolean getb(String attr, boolean def)
  {
    String v = attributes.get(attr);
    if ("true".equalsIgnoreCase(v)) return true;
    if ("false".equalsIgnoreCase(v)) return false;
    return def;
  }

  public String toString() { return vendor + ":" + name; }

  private final String vendor;
  private final String name;
  private final Map<String, String> attributes;
}
