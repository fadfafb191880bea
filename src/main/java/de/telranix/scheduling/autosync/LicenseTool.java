/*
 * Reports auto sync as licensed when the default license manager's current license is valid for
 * the professional edition.
 */
package de.telranix.scheduling.autosync;

import de.telranix.pasw.license.core.api.Edition;
import de.telranix.pasw.license.core.api.ILicense;
import de.telranix.pasw.license.impl.base.LicenseManager;

public class LicenseTool
{

  private LicenseTool()
  {
    // utility class
  }

  public static boolean isAutosyncLicensed()
  {
    ILicense license = LicenseManager.getDefault().getLicense();
    return license.isValidForEdition(Edition.PROFESSIONAL);
  }
}
