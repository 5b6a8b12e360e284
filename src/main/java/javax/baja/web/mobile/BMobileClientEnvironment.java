package javax.baja.web.mobile;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMobileClientEnvironment recognizes mobile clients by their User-Agent
 * header: a client is a mobile one when its User-Agent contains a match of
 * the userAgentPattern regular expression.
 */
@NiagaraType
@NiagaraProperty(
  name = "userAgentPattern",
  type = "String",
  defaultValue = "(?i)(iPhone|iPad|iPod|Android|Mobile)"
)
public class BMobileClientEnvironment
  extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "userAgentPattern"

  /**
   * Slot for the {@code userAgentPattern} property.
   * A regular expression found in the User-Agent header of mobile clients.
   * @see #getUserAgentPattern
   * @see #setUserAgentPattern
   */
  public static final Property userAgentPattern = newProperty(0, "(?i)(iPhone|iPad|iPod|Android|Mobile)", null);

  /**
   * Get the {@code userAgentPattern} property.
   * @see #userAgentPattern
   */
  public String getUserAgentPattern() { return getString(userAgentPattern); }

  /**
   * Set the {@code userAgentPattern} property.
   * @see #userAgentPattern
   */
  public void setUserAgentPattern(String v) { setString(userAgentPattern, v, null); }

  //endregion Property "userAgentPattern"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileClientEnvironment.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Return true if the User-Agent header value contains a match of the
   * userAgentPattern. An empty or invalid pattern matches nothing.
   */
  public boolean matchesUserAgentPattern(String ua)
  {
    if (ua == null)
    {
      return false;
    }
    Pattern p = getCompiledPattern();
    return p != null && p.matcher(ua).find();
  }

  private Pattern getCompiledPattern()
  {
    String regex = getUserAgentPattern();
    Compiled c = compiled;
    if (c == null || !c.regex.equals(regex))
    {
      c = new Compiled(regex, compile(regex));
      compiled = c;
    }
    return c.pattern;
  }

  private static Pattern compile(String regex)
  {
    if (regex.isEmpty())
    {
      return null;
    }
    try
    {
      return Pattern.compile(regex);
    }
    catch (PatternSyntaxException e)
    {
      LOG.log(Level.WARNING, "Invalid user agent pattern: " + regex, e);
      return null;
    }
  }

  private static final class Compiled
  {
    Compiled(String regex, Pattern pattern)
    {
      this.regex = regex;
      this.pattern = pattern;
    }

    final String regex;
    final Pattern pattern;
  }

  private static final Logger LOG = Logger.getLogger("web");

  private volatile Compiled compiled;
}
