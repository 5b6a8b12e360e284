// Stand-in for the Niagara runtime's javax.baja.sys.BRelTime: a duration in milliseconds.
package javax.baja.sys;

public final class BRelTime
  extends BSimple
{
  public static BRelTime make(long millis) { return new BRelTime(millis); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public int getDays() { return (int)(millis / 86400000L); }

  public String encodeToString() { return String.valueOf(millis); }

  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
