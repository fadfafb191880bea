// Stand-in for the host program: reads the scheduling texts from the Bundle.properties beside it.
package de.telranix.pasw.scheduling.tools;

import java.util.ResourceBundle;

public class ResourceTool
{
  private ResourceTool()
  {
  }

  public static String getResource(String key)
  {
    return ResourceBundle.getBundle("de.telranix.pasw.scheduling.tools.Bundle").getString(key);
  }
}
