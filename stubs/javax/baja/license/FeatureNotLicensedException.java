// Stand-in for the Niagara runtime's javax.baja.license.FeatureNotLicensedException: the asked-for licence feature is not licensed.
package javax.baja.license;

public class FeatureNotLicensedException
  extends RuntimeException
{
  public FeatureNotLicensedException(String message)
  {
    super(message);
  }
}
