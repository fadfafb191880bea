// Stand-in for the host program: what a running job hands back to schedule its retry.
package de.telranix.pasw.tm.core.api.scheduling;

public interface IContainer
{
}
