// Stand-in for the Niagara runtime's javax.baja.util.BTypeSpec: the spec "module:Name" of a type.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec
  extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("");
  public static final BTypeSpec DEFAULT = NULL;

  public static BTypeSpec make(String spec) { return new BTypeSpec(spec); }

  private BTypeSpec(String spec) { this.spec = spec; }

  /**
   * The type named by the spec, or null when no module declares it.
   */
  public Type getResolvedType() { return Sys.getType(spec); }

  public String encodeToString() { return spec; }

  public BObject decodeFromString(String s) { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String spec;
}
