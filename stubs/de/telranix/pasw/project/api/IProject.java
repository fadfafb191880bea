// Stand-in for the host program: the host's project.
package de.telranix.pasw.project.api;

import org.netbeans.api.project.Project;

public interface IProject extends Project
{
}
