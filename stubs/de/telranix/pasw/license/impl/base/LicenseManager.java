// Stand-in for the host program: it has no licence to give, so its licence refuses every edition.
package de.telranix.pasw.license.impl.base;

import de.telranix.pasw.license.core.api.ILicense;

public class LicenseManager
{
  private static final LicenseManager DEFAULT = new LicenseManager();

  public static LicenseManager getDefault()
  {
    return DEFAULT;
  }

  public ILicense getLicense()
  {
    return edition -> false;
  }
}
