// Stand-in for the Niagara runtime's javax.baja.sys.BAbsTime: a point in time in milliseconds since the epoch.
package javax.baja.sys;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/**
 * Keeps no time zone and formats in the JVM default zone, unlike Niagara's BAbsTime, which carries
 * its own BTimeZone.
 */
public final class BAbsTime
  extends BSimple
{
  public static final BAbsTime NULL = new BAbsTime(0);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public BRelTime delta(BAbsTime end) { return BRelTime.make(end.millis - millis); }

  public String toDateString(Context cx)
  {
    String lang = cx == null ? null : cx.getLanguage();
    Locale locale = lang == null ? Locale.ENGLISH : Locale.forLanguageTag(lang);
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
      .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
  }

  public String toString(Context cx) { return toDateString(cx); }

  public String encodeToString() { return Instant.ofEpochMilli(millis).toString(); }

  public BObject decodeFromString(String s) { return make(Instant.parse(s.trim()).toEpochMilli()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
}
