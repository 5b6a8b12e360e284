// Stand-in for the Niagara runtime's javax.baja.sys.BIService: a station service, started and stopped with the station.
package javax.baja.sys;

public interface BIService
  extends BInterface
{
  default void serviceStarted() throws Exception {}

  default void serviceStopped() throws Exception {}
}
