/*
 * Pairs a byte array with a length and an index that starts at zero.
 */
package commsInterface;

public class DeviceDataBuffer
{
	public int len = 0;
	public int idx = 0;
	public byte [] buffer;

	public DeviceDataBuffer()
	{
	}

	/**
	 * Keeps the given array itself rather than a copy, and leaves idx at zero.
	 */
	public DeviceDataBuffer(int len, byte [] buffer)
	{
		this.len = len;
		this.buffer = buffer;
	}
}
