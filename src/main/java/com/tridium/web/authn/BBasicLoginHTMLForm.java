package com.tridium.web.authn;

import com.tridium.web.Template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.web.authn.BILoginHTMLForm;

/**
 * The BBasicLoginHTMLForm object represents the default forms
 * for basic authentication.
 */
@NiagaraSlots

/*
 The ILoginHTMLForm object represents an HTML form to render in both the
 login and password page.
 */
public class BBasicLoginHTMLForm
  extends BStruct
  implements BILoginHTMLForm
{

/*- generated code block do not modify -*/
  @Override
  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BBasicLoginHTMLForm.class);
/*- end of generated code block do not modify -*/

  /**
   * This method loads in the login form static HTML page to be injected in the
   * login and password form pages.
   */
  @Override
  public String getLoginFormHTML(Context cx,
                                 boolean fromPasswordExpired)
    throws IOException
  {
    // load form html
    // substitute in reset labels/name:value pairs

    // NOTE: while the cx should never be null within this method,
    // we handle it being null just in case...
    if (cx == null)
    {
      // A fresh BasicContext stands in for a missing one, so getLabel and the initUsername lookup
      // below always have a context to query.
      cx = new BasicContext();
    }

    // gather the labels and form elements
    String username = getLabel(cx, "login.username");
    String password = getLabel(cx, "login.password");
    String login = getLabel(cx, "login");
    String newPass = getLabel(cx, "login.password.new");
    String confirm = getLabel(cx, "login.password.new.retype");
    String changeuser = getLabel(cx, "login.changeuser");
    // Unlike the labels, initUsername comes only from the context facets and has no lexicon
    // fallback.
    BString initUsername = (BString) cx.getFacet("initUsername");

    // now create a map for the vm template substitution
    Map<String, String> name_value_map = new HashMap<String, String>();

    name_value_map.put("login", login);
    name_value_map.put("userName", username);
    name_value_map.put("password", password);
    name_value_map.put("new", newPass);
    name_value_map.put("confirm", confirm);
    name_value_map.put("changeUser", changeuser);
    if (initUsername != null)
    {
      name_value_map.put("initUsername", initUsername.getString());
    }
    else
    {
      // The key is always present in the map, set to an empty string when the context has no
      // initUsername facet.
      name_value_map.put("initUsername", "");
    }

    String loginFormHTML = null;
    // read in raw HTML form
    if (fromPasswordExpired)
    {
      // The expired-password path renders the reset form instead, filled from the same name/value
      // map.
      loginFormHTML = Template.process(RESET_TEMPLATE_ORD, true);
    }
    else
    {
      loginFormHTML = Template.process(TEMPLATE_ORD, true);
    }

    // replace vm fields
    loginFormHTML = Template.process(name_value_map, loginFormHTML);

    return loginFormHTML;

  }


  /**
   * A BString facet named by the label key takes precedence. Otherwise the text comes from the web
   * module lexicon.
   */
  private String getLabel(Context cx, String name)
  {
    // A facet under this key that is not a BString fails here with a ClassCastException.
    BString label = (BString) cx.getFacet(name);
    if (label != null)
    {
      return label.getString();
    }
    else
    {
      // get the lexicon for the web module
      return Lexicon.make("web", cx).getHtmlSafe(name);
    }
  }

  /**
   * The basic and digest forms use different login templates but the same password reset template.
   */
  private static final BOrd TEMPLATE_ORD = BOrd.make("module://web/com/tridium/web/rc/basicLoginFormN4.vm");
  private static final BOrd RESET_TEMPLATE_ORD = BOrd.make("module://web/com/tridium/web/rc/passwordResetFormN4.vm");


}
