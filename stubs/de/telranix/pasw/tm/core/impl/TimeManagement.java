// Stand-in for the host program: the time management, handing out its scheduling provider.
package de.telranix.pasw.tm.core.impl;

import de.telranix.pasw.tm.core.api.ITimeManagement;
import de.telranix.pasw.tm.core.api.scheduling.ISchedulingProvider;

import java.util.Optional;

public class TimeManagement implements ITimeManagement
{
  private final ISchedulingProvider m_SchedulingProvider;

  public TimeManagement(ISchedulingProvider schedulingProvider)
  {
    m_SchedulingProvider = schedulingProvider;
  }

  @Override
  public <T> Optional<T> lookup(Class<T> type)
  {
    return Optional.of(m_SchedulingProvider).filter(type::isInstance).map(type::cast);
  }
}
