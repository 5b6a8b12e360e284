// Stand-in for the Niagara runtime's javax.baja.sys.Sys: types, the registry, the running station and its services.
package javax.baja.sys;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;

import com.tridium.sys.license.NLicenseManager;

public final class Sys
{
  private Sys() {}

  public static Type loadType(Class<?> cls)
  {
    return TYPES.computeIfAbsent(cls, c -> new Type(c, getRegistry().specOf(c)));
  }

  /**
   * The type of a spec such as "web:WebService", or null when no module declares it.
   */
  public static Type getType(String spec)
  {
    TypeInfo info = getRegistry().getType(spec);
    return info == null ? null : info.getType();
  }

  public static synchronized Registry getRegistry()
  {
    if (registry == null) registry = new Registry();
    return registry;
  }

  public static BIService getService(Type type)
  {
    return findService(type).orElseThrow(() -> new ServiceNotFoundException(String.valueOf(type)));
  }

  public static Optional<BIService> findService(Type type)
  {
    BStation s = station;
    return s == null ? Optional.empty() : Optional.ofNullable(find(s.getServices(), type));
  }

  private static BIService find(BComplex parent, Type type)
  {
    for (BComponent kid : parent.getChildren(BComponent.class))
    {
      if (kid instanceof BIService && kid.getType().is(type)) return (BIService)kid;
      BIService found = find(kid, type);
      if (found != null) return found;
    }
    return null;
  }

  public static synchronized NLicenseManager getLicenseManager()
  {
    if (licenseManager == null) licenseManager = new NLicenseManager();
    return licenseManager;
  }

  public static String getBajaVendor() { return "Tridium"; }

  public static BStation getStation() { return station; }

  /**
   * Mount the station: its tree becomes the station's component space.
   */
  public static void setStation(BStation s)
  {
    if (s != null && s.getComponentSpace() == null) new BComponentSpace(s);
    station = s;
  }

  public static File getStationHome() { return stationHome; }

  public static void setStationHome(File home) { stationHome = home; }

  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static Registry registry;
  private static NLicenseManager licenseManager;
  private static volatile BStation station;
  private static volatile File stationHome = new File(".");
}
