package com.tridium.web;

import com.tridium.authn.UserPrincipal;
import com.tridium.session.SessionManager;
import com.tridium.web.servlets.NWebOp;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.util.Set;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.IWebEnv;
import javax.security.auth.Subject;

/**
 * WebEnv is the environment of the station's web requests: the web
 * profile of a request is the one its user's BWebProfileConfig names.
 * <p>
 * The types of the Workbench profile and views belong to modules that
 * may not be installed: their Type fields are null then.
 */
public class WebEnv
  implements IWebEnv
{
  /**
   * The web profile of the request's user: the BIWebProfile type named by
   * the user's BWebProfileConfig. Null when no web profile types are
   * installed, or the request has no authenticated user, or the user's
   * configuration names no installed profile.
   */
  @Override
  public BIWebProfile getWebProfile(Context op)
  {
    if (!HAS_PROFILE_TYPES)
    {
      return null;
    }

    BUser user = getUser(op);
    if (user == null)
    {
      return null;
    }

    for (BWebProfileConfig config : user.getChildren(BWebProfileConfig.class))
    {
      Type type = config.getTypeSpec().getResolvedType();
      if (type != null && !type.isAbstract() && type.is(BIWebProfile.TYPE))
      {
        return (BIWebProfile)type.getInstance();
      }
    }
    return null;
  }

  // The authenticated user of the op's request, or null.
  private static BUser getUser(Context op)
  {
    if (!(op instanceof NWebOp))
    {
      return null;
    }

    NiagaraWebSession session = WebSessionUtil.getSession(((NWebOp)op).getRequest(), false);
    Subject subject = session == null ? null : SessionManager.getAuthenticatedSubjectFromSession(session.getSuperId());
    if (subject == null)
    {
      return null;
    }

    Set<UserPrincipal> principals = subject.getPrincipals(UserPrincipal.class);
    BIService userService = Sys.findService(BUserService.TYPE).orElse(null);
    if (principals.isEmpty() || userService == null)
    {
      return null;
    }
    return ((BUserService)userService).getUser(principals.iterator().next().getName());
  }

  private static boolean hasProfileTypes()
  {
    for (TypeInfo info : Sys.getRegistry().getTypes(BIWebProfile.TYPE.getTypeInfo()))
    {
      if (!info.isAbstract())
      {
        return true;
      }
    }
    return false;
  }

  public static final Type wbProfile = Sys.getType("wbutil:WbProfile");
  public static final Type pxView = Sys.getType("bajaui:PxView");
  public static final Type wbView = Sys.getType("bajaui:WbView");

  private static final boolean HAS_PROFILE_TYPES = hasProfileTypes();
}
