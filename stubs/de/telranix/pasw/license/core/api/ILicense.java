// Stand-in for the host program: a licence.
package de.telranix.pasw.license.core.api;

public interface ILicense
{
  boolean isValidForEdition(Edition edition);
}
