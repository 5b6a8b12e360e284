// Stand-in for the Niagara runtime's javax.baja.util.Version: a dotted version number such as "4.13.1".
package javax.baja.util;

public final class Version
  implements Comparable<Version>
{
  /**
   * @throws NumberFormatException when a part is not a number
   */
  public Version(String s)
  {
    String[] parts = s.trim().split("\\.");
    this.parts = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      this.parts[i] = Integer.parseInt(parts[i]);
  }

  public int major() { return parts[0]; }

  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
    {
      int a = i < parts.length ? parts[i] : 0;
      int b = i < o.parts.length ? o.parts[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  public boolean equals(Object o) { return o instanceof Version && compareTo((Version)o) == 0; }

  public int hashCode() { return java.util.Arrays.hashCode(parts); }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int p : parts) s.append(s.length() > 0 ? "." : "").append(p);
    return s.toString();
  }

  private final int[] parts;
}
