package lanviTra;

public class DeviceDataBuffer
{
	public int len = 0;
	public int idx = 0;
	public byte [] buffer;
}
