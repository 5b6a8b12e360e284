package javax.baja.web;

import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.baja.session.CsrfException;
import javax.servlet.http.HttpServletRequest;

/**
 * Verification of the CSRF (cross-site request forgery) token that
 * requests which change state must carry: the token of the request's
 * Niagara session, sent in the {@value #CSRF_TOKEN_HEADER} header or the
 * {@value #CSRF_TOKEN_PARAMETER} parameter.
 */
public final class CsrfUtil
{
  private CsrfUtil() {}

  /**
   * Verify the request's CSRF token.
   *
   * @param req the request.
   * @return false when the request has no Niagara session, or the session
   *         has no CSRF token; true when the request's token is the
   *         session's.
   * @throws CsrfException when the request's token is missing or is not
   *         the session's.
   */
  public static boolean verifyCsrfToken(HttpServletRequest req)
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    if (session == null)
    {
      return false;
    }

    String sessionToken = session.getCsrfToken();
    if (sessionToken == null)
    {
      return false;
    }

    String requestToken = req.getHeader(CSRF_TOKEN_HEADER);
    if (requestToken == null)
    {
      requestToken = req.getParameter(CSRF_TOKEN_PARAMETER);
    }

    if (requestToken == null)
    {
      throw new CsrfException("The request has no CSRF token");
    }

    // constant-time comparison, so the time taken tells nothing of the token
    if (!MessageDigest.isEqual(requestToken.getBytes(StandardCharsets.UTF_8),
                               sessionToken.getBytes(StandardCharsets.UTF_8)))
    {
      throw new CsrfException("The request's CSRF token is not valid");
    }

    return true;
  }

  public static final String CSRF_TOKEN_HEADER = "x-niagara-csrfToken";
  public static final String CSRF_TOKEN_PARAMETER = "csrfToken";
}
