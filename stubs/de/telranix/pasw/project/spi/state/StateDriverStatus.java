// Stand-in for the host program: how a state driver ended.
package de.telranix.pasw.project.spi.state;

public enum StateDriverStatus
{
  OK
}
