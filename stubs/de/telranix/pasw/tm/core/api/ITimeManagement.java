// Stand-in for the host program: the time management, which hands out its services.
package de.telranix.pasw.tm.core.api;

import java.util.Optional;

public interface ITimeManagement
{
  <T> Optional<T> lookup(Class<T> type);
}
