// Stand-in for the Niagara runtime's javax.baja.sys.BStation: the root component of a station, with its Services folder.
package javax.baja.sys;

public class BStation
  extends BComponent
{
  public static final Property stationName = newProperty(0, "station", null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public static final Property Services = newProperty(0, new BComponent(), null);

  public BComponent getServices() { return (BComponent)get(Services); }

  public String getStationDisplayName(Context cx) { return getStationName(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);
}
