// Stand-in for the host program: a job that the scheduling provider runs.
package de.telranix.pasw.tm.core.api.scheduling;

import java.util.Map;

public interface IGridVisJob
{
  void execute(Map<String, Object> dataMap, IContainer container);
}
