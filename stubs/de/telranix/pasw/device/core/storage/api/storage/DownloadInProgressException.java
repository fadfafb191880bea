// Stand-in for the host program: a download of the device is already running.
package de.telranix.pasw.device.core.storage.api.storage;

public class DownloadInProgressException extends Exception
{
}
