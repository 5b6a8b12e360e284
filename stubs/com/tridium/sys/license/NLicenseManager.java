// Stand-in for the Niagara runtime's com.tridium.sys.license.NLicenseManager: holds no licence and always refuses.
package com.tridium.sys.license;

import java.util.Optional;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;

public class NLicenseManager
{
  /** Always throws: the stand-in holds no licence. */
  public Feature getFeature(String vendor, String feature)
    throws FeatureNotLicensedException
  {
    throw new FeatureNotLicensedException("Feature not licensed: " + vendor + ":" + feature + " (the stand-in holds no licence)");
  }

  /** The vendor's maintenance (SMA) expiry: none without a licence. */
  public Optional<Long> getLicenseMaintenanceExpiration(String vendor)
  {
    return Optional.empty();
  }
}
