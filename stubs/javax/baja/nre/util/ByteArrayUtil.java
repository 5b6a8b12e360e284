// Stand-in for the Niagara runtime's javax.baja.nre.util.ByteArrayUtil: hex conversion.
package javax.baja.nre.util;

public final class ByteArrayUtil
{
  private ByteArrayUtil() { }

  /** Lower-case hex, two digits a byte. */
  public static String toHexString(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      sb.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
    return sb.toString();
  }

  /** The bytes of a hex string (either case); IllegalArgumentException when it is not one. */
  public static byte[] hexStringToBytes(String hex)
  {
    if (hex == null || hex.length() % 2 != 0)
      throw new IllegalArgumentException("Not a hex string");
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new IllegalArgumentException("Not a hex string");
      b[i] = (byte)((hi << 4) | lo);
    }
    return b;
  }

  private static final String HEX = "0123456789abcdef";
}
