// Stand-in for the Niagara runtime's javax.baja.status.BStatus: the status of a point or component.
package javax.baja.status;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Only ok and fault exist here, so any other string fails to decode; Niagara's BStatus also has
 * flags such as down, stale and alarm.
 */
public final class BStatus
  extends BSimple
{
  public static final BStatus ok = new BStatus("ok");
  public static final BStatus fault = new BStatus("fault");
  public static final BStatus DEFAULT = ok;

  private BStatus(String tag) { this.tag = tag; }

  public String encodeToString() { return tag; }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.equals("ok")) return ok;
    if (s.equals("fault")) return fault;
    throw new IOException("Unknown status " + s);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final String tag;
}
