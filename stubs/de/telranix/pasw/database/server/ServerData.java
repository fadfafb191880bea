// Stand-in for the host program: this server's data.
package de.telranix.pasw.database.server;

public interface ServerData
{
  int getServerId();
}
