// Stand-in for the Niagara runtime's javax.baja.naming.BModuleScheme: "module://name/path" -> a classpath resource.
package javax.baja.naming;

import javax.baja.file.BIFile;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BModuleScheme
  extends BOrdScheme
{
  public static final BModuleScheme INSTANCE = new BModuleScheme();

  private BModuleScheme() { super("module"); }

  /**
   * Resolve a body like "//web/com/x/y.css" to the read-only file of that resource.
   */
  public BIFile resolve(String body)
  {
    int slash = body.startsWith("//") ? body.indexOf('/', 2) : -1;
    if (slash <= 2)
      throw new UnresolvedException("Invalid module ORD body: " + body);
    BIFile file = BModule.make(body.substring(2, slash)).findFile(body.substring(slash + 1));
    if (file == null)
      throw new UnresolvedException("No such module resource: module:" + body);
    return file;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleScheme.class);
}
