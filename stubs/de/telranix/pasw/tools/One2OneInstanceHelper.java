// Stand-in for the host program: keeps one instance per key, the key held weakly.
package de.telranix.pasw.tools;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public class One2OneInstanceHelper<K, V>
{
  private final Map<K, V> m_Instances = new WeakHashMap<>();

  public synchronized V get(K key, Callable<V> factory)
  {
    V instance = m_Instances.get(key);
    if (instance == null)
    {
      try
      {
        instance = factory.call();
      }
      catch (Exception ex)
      {
        throw new IllegalStateException(ex);
      }
      m_Instances.put(key, instance);
    }
    return instance;
  }
}
