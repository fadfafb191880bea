// Stand-in for the host program: the project's settings.
package de.telranix.pasw.tools;

import org.apache.commons.configuration.Configuration;

public interface PropertiesWrapper
{
  Configuration getProperties();
}
