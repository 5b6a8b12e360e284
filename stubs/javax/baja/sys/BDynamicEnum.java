// Stand-in for the Niagara runtime's javax.baja.sys.BDynamicEnum: an enum value made at run time.
package javax.baja.sys;

/**
 * Keeps no enum range and exposes neither ordinal nor tag, unlike Niagara's BDynamicEnum.
 */
public final class BDynamicEnum
  extends BSimple
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, "default");

  public static BDynamicEnum make(int ordinal, String tag) { return new BDynamicEnum(ordinal, tag); }

  private BDynamicEnum(int ordinal, String tag)
  {
    this.ordinal = ordinal;
    this.tag = tag;
  }

  public String encodeToString() { return ordinal + ":" + tag; }

  public BObject decodeFromString(String s)
  {
    int colon = s.indexOf(':');
    return make(Integer.parseInt(s.substring(0, colon)), s.substring(colon + 1));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);

  private final int ordinal;
  private final String tag;
}
