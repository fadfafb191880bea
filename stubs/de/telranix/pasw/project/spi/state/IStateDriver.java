// Stand-in for the host program: drives a project on from its source state.
package de.telranix.pasw.project.spi.state;

import de.telranix.pasw.project.api.IProject;
import de.telranix.pasw.project.api.state.ProjectState;

public interface IStateDriver
{
  ProjectState getSourceState();

  StateDriverResponse driveState(IProject project);
}
