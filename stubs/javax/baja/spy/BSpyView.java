// Stand-in for the Niagara runtime's spy page view: serves a BSpy target as an HTML page through the ORD servlet.
package javax.baja.spy;

import com.tridium.web.servlets.NWebOp;

import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BServletView;
import javax.servlet.http.HttpServletResponse;

public final class BSpyView
  extends BServletView
{
  public void service(NWebOp op)
    throws Exception
  {
    String path = "/";
    for (OrdQuery q : op.getTarget().getOrd().parse())
      if (q.getScheme().equals("spy")) path = q.getBody();
    HttpServletResponse resp = op.getResponse();
    resp.setContentType("text/html; charset=utf-8");
    SpyWriter out = new SpyWriter(resp.getWriter(), "/ord?spy:", path);
    out.w("<!DOCTYPE html><html><head><title>Spy ").safe(path).w("</title></head><body>");
    ((BSpy)op.get()).getSpy().write(out);
    out.w("</body></html>").flush();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpyView.class);
}
