// Stand-in for the Niagara runtime's javax.baja.sys.ServiceNotFoundException: no service of the asked type runs.
package javax.baja.sys;

public class ServiceNotFoundException
  extends RuntimeException
{
  public ServiceNotFoundException(String message)
  {
    super(message);
  }
}
