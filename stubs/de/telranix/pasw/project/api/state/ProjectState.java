// Stand-in for the host program: a state of a project while it opens.
package de.telranix.pasw.project.api.state;

public interface ProjectState
{
}
