package com.tridium.web.authn;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.web.CookieUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.util.KeyValueTuple;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.TypeSubscriber;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The FormsAndSchemesHandler keeps track of the login forms
 * of authentication schemes that provide them, and handles and
 * services the cookies related to them.
 *
 * Cookie format:<br>
 * niagara_cfid = current form id<br>
 * niagara_csid = current scheme id<br>
 */
public class FormsAndSchemesHandler
{
  /**
   * Subscribing to the scheme type in the scheme folder's space means that adding or removing
   * schemes later triggers updateList.
   */
  private FormsAndSchemesHandler()
  {
    // subscribe to authentication schemes
    BAuthenticationSchemeFolder schemeFolder =
      BAuthenticationService.getService().getAuthenticationSchemes();
    authSchemesSubscriber = new AuthenticationSchemesSubscriber(schemeFolder.getComponentSpace());
    authSchemesSubscriber.subscribe(BAuthenticationScheme.TYPE, null);
  }

  /**
   * getInstance returns the singleton instance of this object.
   *
   * @return FormsAndSchemesHandler singleton.
   */
  public static synchronized FormsAndSchemesHandler getInstance()
  {
    // Creation is lazy and runs under the class lock. The list is first built only after the
    // subscription exists, so later changes are not missed.
    if (instance == null)
    {
      instance = new FormsAndSchemesHandler();
      instance.updateList();
    }
    return instance;
  }

  /**
   * updateList updates the list of forms and schemes
   */
  private void updateList()
  {
    // The write lock keeps readers out while the list is replaced and filled, so no reader ever
    // sees a partly built list.
    lock.writeLock().lock();

    try
    {
      BAuthenticationService auth = BAuthenticationService.getService();

      List<BAuthenticationScheme> remoteSchemes = auth.getRemoteSchemes();
      // The order of the remote schemes fixes the form and scheme indexes stored in the cookies. A
      // rebuild can change what an existing cookie points to.
      formsAndSchemesList = new ArrayList<KeyValueTuple<BILoginHTMLForm, List<BAuthenticationScheme>>>();

      for (BAuthenticationScheme remoteScheme : remoteSchemes)
      {
        BILoginHTMLForm form = remoteScheme.getAgentOn(BILoginHTMLForm.class);
        // Schemes without a BILoginHTMLForm agent never appear in the list.
        if (form == null)
        {
          continue;
        }

        boolean formFound = false;
        for (KeyValueTuple<BILoginHTMLForm, List<BAuthenticationScheme>> formAndScheme : formsAndSchemesList)
        {
          // Forms are grouped by type, not by instance, and the first scheme's form instance
          // represents the group. Example: schemes A(basic), B(digest), C(basic) give form 0 with
          // [A, C] and form 1 with [B].
          if (formAndScheme.key.getType().equals(form.getType()))
          {
            formAndScheme.value.add(remoteScheme);
            formFound = true;
            break;
          }
        }

        if (!formFound)
        {
          List<BAuthenticationScheme> schemeList = new ArrayList<BAuthenticationScheme>();
          schemeList.add(remoteScheme);
          formsAndSchemesList.add(new KeyValueTuple <BILoginHTMLForm, List<BAuthenticationScheme>>(form, schemeList));
        }
      }

      if (log.isLoggable(Level.FINEST))
      {
        // list out forms and schemes
        log.finest("Build new forms and schemes list with:");
        for (KeyValueTuple<BILoginHTMLForm, List<BAuthenticationScheme>> formSchemeList : formsAndSchemesList)
        {
          log.finest("Form type: " + formSchemeList.key.getType());
          for (BAuthenticationScheme scheme : formSchemeList.value)
          {
            log.finest("Scheme: " + scheme.getName() + ":" +
              scheme.getType());
          }
        }
      }
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  /**
   * getLoginFormFromRequest returns a login form to print based
   * on the form cookie.
   *
   * @param request The client's HttpServletRequest
   * @return The login form to print, or Optional.empty() if no
   * login form is available for the request.
   */
  public Optional <BILoginHTMLForm> getLoginFormFromRequest(HttpServletRequest request)
  {
    lock.readLock().lock();
    try
    {
      if (formsAndSchemesList == null || formsAndSchemesList.isEmpty())
      {
        log.finest("No forms and schemes list - returning empty login form");
        return Optional.empty();
      }

      int currentFormId = getCurrentFormId(request);
      // Unlike the scheme methods, a missing or invalid form cookie here yields no form rather
      // than defaulting to form 0.
      if (currentFormId == -1)
      {
        log.finer("Could not get current form id - returning empty login form");
        return Optional.empty();
      }

      BILoginHTMLForm form = formsAndSchemesList.get(currentFormId).key;
      if (form == null)
      {
        log.fine("Null value found in form list - returning empty login form");
        return Optional.empty();
      }

      return Optional.of(formsAndSchemesList.get(currentFormId).key);
    }
    catch (NumberFormatException e)
    {
      log.log(Level.FINER, "Form id cookie contains invalid value - returning empty login form.", e);
      return Optional.empty();
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  /**
   * getSchemesFromRequest looks at the cookies in the request and returns
   * the list of schemes of the current form, starting at the current scheme.
   *
   * @param request The client's HttpServletRequest
   * @return A list of authentication schemes to present, or an empty list
   * if there are no forms and schemes.
   */
  public List<BAuthenticationScheme> getSchemesFromRequest(HttpServletRequest request)
  {
    lock.readLock().lock();
    try
    {
      if (formsAndSchemesList == null || formsAndSchemesList.isEmpty())
      {
        return Collections.emptyList();
      }

      int currentFormId = getCurrentFormId(request);
      if (currentFormId == -1)
      {
        log.finer("Could not get form id cookie - setting form id to 0");
        // A missing or invalid cookie restarts at the first form.
        currentFormId = 0;
      }

      // The scheme id is checked against the selected form's scheme count, so it always indexes
      // that form's list.
      int currentSchemeId = getCurrentSchemeId(request, currentFormId);
      if (currentSchemeId == -1)
      {
        log.finer("Could not get scheme id cookie - setting scheme id to 0");
        currentSchemeId = 0;
      }

      List<BAuthenticationScheme> allSchemesForForm = formsAndSchemesList.get(currentFormId).value;

      // This returns a copy of the tail, starting at the current scheme, that stays valid after
      // the lock is released. Example: schemes [A, B, C] with scheme id 1 give [B, C].
      return new ArrayList<BAuthenticationScheme>(
          allSchemesForForm.subList(currentSchemeId, allSchemesForForm.size()));
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  /**
   * incrementFormAndSchemeCookies sets the cookies in the response to the next
   * form and scheme after the current ones have been used, or clears them
   * once the last scheme of the last form has been reached.
   *
   * @param request The client's HttpServletRequest
   * @param response The HttpServletResponse
   */
  public void incrementFormAndSchemeCookies(HttpServletRequest request,
                                            HttpServletResponse response)
  {
    lock.readLock().lock();
    try
    {
      if (formsAndSchemesList == null || formsAndSchemesList.isEmpty())
      {
        return;
      }

      int currentFormId = getCurrentFormId(request);
      if (currentFormId == -1)
      {
        log.finer("Could not get form id cookie - setting form id to 0");
        currentFormId = 0;
      }

      int currentSchemeId = getCurrentSchemeId(request, currentFormId);
      if (currentSchemeId == -1)
      {
        log.finer("Could not get scheme id cookie - setting scheme id to 0");
        currentSchemeId = 0;
      }

      List<BAuthenticationScheme> allSchemesForForm = formsAndSchemesList.get(currentFormId).value;

      // if you are at the end of both lists, then the cookies should be cleared
      if (currentSchemeId == allSchemesForForm.size() - 1 &&
        currentFormId == formsAndSchemesList.size() - 1)
      {
        clearFormAndSchemeCookies(response);
      }
      // if at the end of schemes, go to the first scheme of the next form
      else if (currentSchemeId == allSchemesForForm.size() - 1)
      {
        response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_CURRENT_FORM_ID,
          String.valueOf(currentFormId + 1), -1));
        response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_CURRENT_SCHEME_ID,
          "0", -1));
      }
      // otherwise just increment schemes
      else
      {
        // Only the scheme cookie changes here. A missing form cookie keeps reading as form 0.
        response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_CURRENT_SCHEME_ID,
          String.valueOf(currentSchemeId + 1), -1));
      }
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  /**
   * clearFormAndSchemeCookies removes both cookies.
   *
   * @param response the HttpServletResponse
   */
  public void clearFormAndSchemeCookies(HttpServletResponse response)
  {
    // This reads no shared state, so it takes no lock.
    response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_CURRENT_FORM_ID, "", 0));
    response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_CURRENT_SCHEME_ID, "", 0));
  }

  /**
   * getCurrentFormId parses the request for the current form id in the cookie.
   *
   * @param request the HttpServletRequest
   * @return the current form id, or -1 if not found.
   */
  private int getCurrentFormId(HttpServletRequest request)
  {
    // Callers already hold the read lock. Read locks are reentrant, so taking it again here does
    // not block, even with a writer waiting.
    lock.readLock().lock();
    try
    {
      int currentFormId = -1;

      Cookie formIdCookie = CookieUtil.getCookieFromName(request, CookieUtil.CNAME_CURRENT_FORM_ID);
      if (formIdCookie == null)
      {
        log.finer("No form id cookie found");
      }
      else
      {
        try
        {
          int cookieFormId = Integer.parseInt(formIdCookie.getValue());

          // Ids outside the current list are reported as -1, just like a missing cookie.
          if (cookieFormId >= 0 && cookieFormId < formsAndSchemesList.size())
          {
            currentFormId = cookieFormId;
          }
          else if (log.isLoggable(Level.FINER))
          {
            log.finer("Form id cookie contains out of range value '" + cookieFormId);
          }
        }
        catch (NumberFormatException e)
        {
          log.log(Level.FINER, "Form id cookie contains invalid value", e);
        }
      }
      return currentFormId;
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  /**
   * getCurrentSchemeId parses the request for the current scheme id in the cookie.
   *
   * @param request the HttpServletRequest
   * @param currentFormId the form whose schemes the id refers to
   * @return the current scheme id, or -1 if not found.
   */
  private int getCurrentSchemeId(HttpServletRequest request, int currentFormId)
  {
    lock.readLock().lock();
    try
    {
      int currentSchemeId = -1;

      Cookie schemeIdCookie = CookieUtil.getCookieFromName(request, CookieUtil.CNAME_CURRENT_SCHEME_ID);
      if (schemeIdCookie == null)
      {
        log.finer("No scheme id cookie found");
      }
      else
      {
        try
        {
          int cookieSchemeId = Integer.parseInt(schemeIdCookie.getValue());
          // currentFormId must be a valid index here. Both callers pass either a validated id or 0
          // on a non-empty list.
          if (cookieSchemeId >= 0 &&
              cookieSchemeId < formsAndSchemesList.get(currentFormId).value.size())
          {
            currentSchemeId = cookieSchemeId;
          }
          else if (log.isLoggable(Level.FINER))
          {
            log.finer("Scheme id cookie contains out of range value '" + cookieSchemeId);
          }
        }
        catch (NumberFormatException e)
        {
          log.log(Level.FINER, "Scheme id cookie contains invalid value", e);
        }
      }

      return currentSchemeId;
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  private class AuthenticationSchemesSubscriber
    extends TypeSubscriber
  {
    AuthenticationSchemesSubscriber(BComponentSpace space)
    {
      super(space);
    }

    public void event(BComponentEvent event)
    {
      int id = event.getId();
      // Each of these event ids rebuilds the whole list. All other events are ignored.
      switch (id)
      {
        case BComponentEvent.COMPONENT_ADDED :
        case BComponentEvent.COMPONENT_REMOVED :
        case 14 :
          // rebuild the list of schemes
          updateList();
      }
    }
  }

  private static FormsAndSchemesHandler instance = null;
  private static final Logger log = Logger.getLogger("web");
  /**
   * This lock is fair and static. It guards the static formsAndSchemesList for all readers and the
   * rebuild.
   */
  private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
  /**
   * Each rebuild replaces this list as a whole, and it is read only under the read lock.
   */
  private static List<KeyValueTuple <BILoginHTMLForm, List<BAuthenticationScheme>>> formsAndSchemesList = null; // login html forms, each with the authentication schemes that use it
  TypeSubscriber authSchemesSubscriber;
}
