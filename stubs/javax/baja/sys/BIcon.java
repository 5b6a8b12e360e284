// Stand-in for the Niagara runtime's javax.baja.sys.BIcon: an icon named by an image ORD.
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }

  private BIcon(String ord) { this.ord = ord; }

  public String encodeToString() { return ord; }

  public BObject decodeFromString(String s) { return new BIcon(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String ord;
}
