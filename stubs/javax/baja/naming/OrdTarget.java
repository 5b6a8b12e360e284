// Stand-in for the Niagara runtime's javax.baja.naming.OrdTarget: what an ORD resolved to, and a Context.
package javax.baja.naming;

import java.security.AccessController;
import java.util.Locale;

import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.security.auth.Subject;

/**
 * Read and write are granted only to an authenticated caller: the Subject the request runs as
 * (Subject.doAs) when the ORD is resolved must hold at least one Principal. It is taken at
 * resolve time because later work may run inside doPrivileged, where that Subject is not seen.
 */
public class OrdTarget
  implements Context
{
  public OrdTarget(BOrd ord, BObject object, ViewQuery viewQuery, Context base)
  {
    this.ord = ord;
    this.object = object;
    this.viewQuery = viewQuery;
    this.base = base;
    this.granted = isCallerAuthenticated();
  }

  /** True when the Subject of the current access control context has a Principal. */
  @SuppressWarnings("removal")
  public static boolean isCallerAuthenticated()
  {
    try
    {
      Subject subject = Subject.getSubject(AccessController.getContext());
      return subject != null && !subject.getPrincipals().isEmpty();
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  public BObject get() { return object; }
  public BOrd getOrd() { return ord; }

  /** The last view: query of the ORD, or null. */
  public ViewQuery getViewQuery() { return viewQuery; }

  public boolean canRead() { return granted; }
  public boolean canWrite() { return granted; }

  public BPermissions getPermissionsForTarget() { return granted ? BPermissions.all : BPermissions.none; }

  public BObject getFacet(String name) { return base == null ? null : base.getFacet(name); }

  public String getLanguage()
  {
    String lang = base == null ? null : base.getLanguage();
    return lang == null ? Locale.getDefault().getLanguage() : lang;
  }

  public String toString() { return ord + " -> " + object; }

  private final BOrd ord;
  private final BObject object;
  private final ViewQuery viewQuery;
  private final Context base;
  private final boolean granted;
}
