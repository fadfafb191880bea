// Stand-in for the host program: a failure of the device storage.
package de.telranix.pasw.device.core.api.storage;

public class StorageException extends Exception
{
}
