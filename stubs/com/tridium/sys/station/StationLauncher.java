// Stand-in for the Niagara station launcher: builds a station with the web, user and authentication services and starts them.
package com.tridium.sys.station;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BBasicAuthenticationScheme;
import com.tridium.authn.BDigestAuthenticationScheme;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;

/**
 * Usage: StationLauncher --user=NAME --password=PASSWORD [--port=8080] [--home=station-home] [--name=station]
 * [--scheme=DigestScheme|BasicScheme] [--force-reset=true] [--password-expires=DAYS] [--require-https-for-passwords=false]
 */
public final class StationLauncher
{
  public static void main(String[] args)
    throws Exception
  {
    Map<String, String> settings = new HashMap<>();
    for (String arg : args)
    {
      int eq = arg.indexOf('=');
      if (!arg.startsWith("--") || eq < 0) usage("bad argument " + arg);
      settings.put(arg.substring(2, eq), arg.substring(eq + 1));
    }
    String user = settings.get("user");
    String password = settings.get("password");
    if (user == null || user.isEmpty() || password == null || password.isEmpty())
      usage("a user and a password are required");
    String scheme = settings.getOrDefault("scheme", BDigestAuthenticationScheme.NAME);
    if (!scheme.equals(BDigestAuthenticationScheme.NAME) && !scheme.equals(BBasicAuthenticationScheme.NAME))
      usage("unknown scheme " + scheme);

    BStation station = launch(settings.getOrDefault("name", "station"),
      Integer.parseInt(settings.getOrDefault("port", "8080")),
      new File(settings.getOrDefault("home", "station-home")), user, password);
    BUser admin = ((BUserService)Sys.getService(BUserService.TYPE)).getUser(user);
    admin.setAuthenticationSchemeName(scheme);
    admin.setForceResetAtNextLogin(Boolean.parseBoolean(settings.get("force-reset")));
    if (settings.containsKey("password-expires"))
      admin.setPasswordExpiration(BAbsTime.make(System.currentTimeMillis() + Long.parseLong(settings.get("password-expires")) * 86400000L));
    BWebService.getMainService().setRequireHttpsForPasswords(!"false".equals(settings.get("require-https-for-passwords")));
    Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(station)));
    Thread.currentThread().join();
  }

  private static void usage(String why)
  {
    System.err.println(why + "\nusage: --user=NAME --password=PASSWORD [--port=8080] [--home=DIR] [--name=NAME]" +
      " [--scheme=DigestScheme|BasicScheme] [--force-reset=true] [--password-expires=DAYS] [--require-https-for-passwords=false]");
    System.exit(2);
  }

  /**
   * Build the station, mount it, add the user and start its services.
   */
  public static BStation launch(String name, int port, File home, String user, String password)
    throws Exception
  {
    home.mkdirs();
    Sys.setStationHome(home.getAbsoluteFile());
    BStation station = new BStation();
    station.setStationName(name);
    BWebService web = new BWebService();
    web.setHttpPort(port);
    BUserService users = new BUserService();
    BComponent services = station.getServices();
    services.add("AuthenticationService", new BAuthenticationService());
    services.add("UserService", users);
    services.add("WebService", web);
    Sys.setStation(station);
    users.addUser(user, password);
    for (BIService service : services.getChildren(BIService.class))
      service.serviceStarted();
    return station;
  }

  public static void stop(BStation station)
  {
    for (BIService service : station.getServices().getChildren(BIService.class))
    {
      try
      {
        service.serviceStopped();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
