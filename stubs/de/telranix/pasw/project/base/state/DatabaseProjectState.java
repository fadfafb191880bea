// Stand-in for the host program: the states of a database project.
package de.telranix.pasw.project.base.state;

import de.telranix.pasw.project.api.state.ProjectState;

public enum DatabaseProjectState implements ProjectState
{
  LoadingSubsystemsOnce
}
