// Stand-in for the Niagara runtime's javax.baja.util.Version: a dotted version number such as "4.13.1".
package javax.baja.util;

public final class Version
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

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int p : parts) s.append(s.length() > 0 ? "." : "").append(p);
    return s.toString();
  }

  private final int[] parts;
}
