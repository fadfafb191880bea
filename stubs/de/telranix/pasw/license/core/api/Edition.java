// Stand-in for the host program: the editions a licence can be valid for.
package de.telranix.pasw.license.core.api;

public enum Edition
{
  PROFESSIONAL
}
