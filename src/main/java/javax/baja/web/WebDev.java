package javax.baja.web;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebDev tells whether web development mode is on for a part of the web
 * module (for example "fileServlet" or the id of a JavaScript build).
 * In web development mode resources are not cached, so that changes to
 * them are seen at once.
 * <p>
 * It is on for an id when the system property {@code niagara.webdev.<id>}
 * or {@code niagara.webdev} is "true".
 */
public final class WebDev
{
  private WebDev(String id)
  {
    this.id = id;
  }

  /**
   * Get the WebDev for the given id.
   */
  public static WebDev get(String id)
  {
    return CACHE.computeIfAbsent(id, WebDev::new);
  }

  /**
   * Return true if web development mode is enabled for this id.
   */
  public boolean isEnabled()
  {
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->
      "true".equals(System.getProperty(PROPERTY_PREFIX + id)) ||
      "true".equals(System.getProperty(PROPERTY_ALL)));
  }

  public String toString()
  {
    return "WebDev[" + id + "]";
  }

  private static final String PROPERTY_ALL = "niagara.webdev";
  private static final String PROPERTY_PREFIX = PROPERTY_ALL + ".";
  private static final Map<String, WebDev> CACHE = new ConcurrentHashMap<>();

  private final String id;
}
