/*
 * Sends text commands to a device over TCP and collects its multi-line reply, framing every write
 * and every read with a 2-byte little-endian length header. Sockets come from the shared
 * TimedLockingSocketPool, keyed by ipAddress and port, rather than being held by this object, so
 * open and close do nothing. writeTCP and readTCP each acquire a socket and close it with
 * try-with-resources. executeCommand serializes callers on the inherited cmdLock and sends the
 * command. It then reads frames until the reply ends in a ">" line and splits the reply into
 * lines. On any failure it fills the command with FAIL lines ending in ">", sets the comms error
 * and force-closes the pool's sockets for this address.
 */
package lanviTra;

import Elsano.CommonInterfaceParameters;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import lanviTra.sockets.TimedLockingSocketPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCP_IO extends EthIOBase implements IFCommsIO
{
	private final static Logger LOGGER = LoggerFactory.getLogger(TCP_IO.class);
	
	/**
	 * Read once when the class loads, and passed as both timeout arguments to the pool's
	 * acquireSocket.
	 */
	private static final int deviceTimeout = CommonInterfaceParameters.getTcpTimeoutMillis();
	
	/**
	 * Only stores the address; no connection is made until a command or read needs a socket.
	 */
	public TCP_IO(String ipAddress, int port)
	{
		commsInterfaceType = CommsInterfaceType.ETHTCP;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	/**
	 * Acquire a socket from the TimedLockingSocketPool.
	 * @return Socket instance
	 * @throws IOException If unable to acquire socket due to I/O error.
	 * @throws InterruptedException If interrupted while waiting for the socket.
	 */
	private Socket acquireSocket() throws IOException, InterruptedException {
		Socket socket = TimedLockingSocketPool.getInstance().
			acquireSocket(this.ipAddress, this.port, deviceTimeout, deviceTimeout);
		// Only the first acquired socket sets remoteIPAddress; later sockets leave it unchanged.
		if (this.remoteIPAddress == null) {
			this.remoteIPAddress = socket.getInetAddress();
		}
		return socket;
	}

    private void writeTCP(byte[] bytes) throws IOException {
		try (Socket socket = acquireSocket()) {
			int length = bytes.length;
			// The header holds the payload length low byte first, so a 300-byte payload (0x012C)
			// is sent as 0x2C, 0x01 followed by the 300 bytes; the two bytes cover lengths 0 to
			// 65535.
			byte[] bytesWithLength = new byte[2 + length];
			bytesWithLength[0] = (byte) (length & 0xFF);
			bytesWithLength[1] = (byte) ((length >> 8) & 0xFF);
			System.arraycopy(bytes, 0, bytesWithLength, 2, length);
			socket.getOutputStream().write(bytesWithLength);
			socket.getOutputStream().flush();
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while acquiring socket", e);
		}
	}

    private byte[] readTCP() throws IOException {
		try (Socket socket = acquireSocket()) {
			// === HEADER READ ===
			try (InputStream inputStream = socket.getInputStream()) {
				byte[] lengthBytes = new byte[2];
				// readNBytes blocks until both header bytes arrive or the stream ends, so a short
				// count here means the peer closed mid-header.
				int bytesRead = inputStream.readNBytes(lengthBytes, 0, 2);
				if (bytesRead < 2) {
					throw new IOException("Failed to read packet length header. Expected 2 bytes, got "
						+ (bytesRead == -1? "EOF" : bytesRead) + ".");
				}
				// Reassembles the little-endian length: header bytes 0x2C, 0x01 give 0x2C | 0x01
				// << 8 = 300. The masks keep the result in 0..65535, so the check below rejects
				// only a zero length.
				int expectedData = (lengthBytes[0] & 0xFF) | ((lengthBytes[1] & 0xFF) << 8);
				LOGGER.debug("readTCP: Packet length header read. Decoded length: " + expectedData + " bytes.");
				if (expectedData <= 0) {
					throw new IOException("Invalid packet length received: " + expectedData + ". Length must be positive.");
				}
				// Loop until all expected data is read
				int maxAttempts = 10;
				int attempts = 0;
				int dataBytesRead = 0;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				while (dataBytesRead < expectedData) {
					int nextReadSize = expectedData - dataBytesRead;
					// Each buffer is sized to the bytes still missing, so a read cannot consume
					// bytes beyond this frame.
					byte[] data = new byte[nextReadSize];
					bytesRead = inputStream.read(data);
					if (bytesRead == -1) {
						throw new IOException("EOF detected while reading packet data. Expected " + expectedData
							+ " bytes, read " + dataBytesRead + " bytes before EOF.");
					}
					dataBytesRead += bytesRead;
					LOGGER.trace("Read {} bytes of expected {}", nextReadSize, expectedData);
					if (dataBytesRead != expectedData) {
						LOGGER.debug("Failed to read expected " + nextReadSize
							+ " bytes in one operation but only read " + bytesRead + " bytes.");
						// Trims the buffer to what was actually read so its unused zero tail is
						// not appended; with 300 expected and 120 read, 120 bytes are kept and the
						// next buffer is 180 bytes.
						data = Arrays.copyOf(data, bytesRead);
					}
					byteArrayOutputStream.write(data);

					if (++attempts >= maxAttempts && dataBytesRead < expectedData) {
						throw new IOException("Failed to read expected data after " + maxAttempts + " attempts, expectedData: "
							+ expectedData + ", dataBytesRead: " + dataBytesRead);
					}
				}
				// Last sanity check on total data read
				byte[] result = byteArrayOutputStream.toByteArray();
				if (result.length != expectedData) {
					LOGGER.error("Data length mismatch after reading. Expected " + expectedData
						+ " bytes, but read " + result.length + " bytes.");
					throw new IOException("Data length mismatch after reading. Expected " + expectedData
						+ " bytes, but read " + result.length + " bytes.");
				}
				// Once the whole frame is in, writes the two bytes -1, -1 back as their own
				// length-prefixed frame before returning the payload.
				writeTCP(new byte[]{-1, -1});
				return result;
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while acquiring socket", e);
		}
	}

	@Override
	public boolean open() {
		// Nothing to open here, because each transfer takes its socket from the pool.
		return true;
	}

	@Override
	public boolean close() {
		return true;
	}

	@Override
	public byte[] readStream() {
		try
		{
			return readTCP();
		}
		catch (IOException e)
		{
			LOGGER.error("Error while reading stream", e);
			// Any I/O failure is logged and turned into null, so callers must check for null.
			return null;
		}
	}

	@Override
	public void holdOpen()
	{
	}

	// --- Close socket due to comms fail ---
	@Override
	public void forceClose()
	{
		TimedLockingSocketPool.getInstance().forceCloseMatchingSockets(this.ipAddress, this.port);
	}

	@Override
	public void executeCommand(CmdStruct cmd)
	{
		// Cleared first so no lines from an earlier run of this command survive, whichever path
		// returns.
		cmd.clearResponseFields();
		boolean lockAcquired = false;
		boolean forceCloseConnection = false;

		LOGGER.trace("executeCommand: '" + cmd.getCommand() + "'");

		try
		{
			// On timeout the lock is not held, so lockAcquired stays false and finally does not
			// release it. The FAIL lines still end with ">" like a normal reply.
			if (!cmdLock.tryAcquire(CommonInterfaceParameters.getCommandLockTimeoutMillis(), TimeUnit.MILLISECONDS))
			{
				// --- Could not get the lock within the timeout ---
				LOGGER.warn("executeCommand: failed to acquire lock");
				cmd.addResponseLine("FAIL - System busy, command timed out waiting for previous to complete.");
				cmd.addResponseLine(">");
				cmd.setCommsError(true);
				return;
			}
			lockAcquired = true;

			// ******* command transaction ********
			String commandToSend = cmd.getCommand().replaceAll("([\\r\\n])", "") + "\r\n";
			writeTCP(commandToSend.getBytes(StandardCharsets.UTF_8));

			List<String> responseLines = new ArrayList<>();

			// Device terminates its reply with a ">" on a line of its own

			boolean replyDone = false;
			StringBuilder responseBuilder = new StringBuilder();

			// --- Read response until completion ---
			String last;
			while (!replyDone)
			{
				// Each frame is appended whole; only the last line of the latest frame decides
				// whether to stop.
				byte[] receivedBuffer = readTCP();
				if (receivedBuffer.length <= 0)
				{
					throw new IllegalStateException("Empty response from the device");
				}

				String nextString = new String(receivedBuffer, StandardCharsets.UTF_8);
				responseBuilder.append(nextString);

				// --- Analyze the last line to determine if reply is done ---
				String[] fragmentLines = nextString.split("\\r?\\n");
				// split drops trailing empty strings, so "OK\r\n>\r\n" still ends in ">". A frame
				// made only of line breaks yields no parts and is treated as an empty last line.
				last = fragmentLines.length == 0 ? "" : fragmentLines[fragmentLines.length - 1].trim();
				replyDone = last.equals(">");
			}

			String overallResponse = responseBuilder.toString();

			// ******* command transaction END ********

			// TCP IO has no concept of Lines, so we have to split ourselves
			// on \r\n or \n

			String[] lines = overallResponse.split("\\r?\\n");

			Collections.addAll(responseLines, lines);

			cmd.addResponseLines(responseLines);
		} catch (SocketTimeoutException e)
		{
			LOGGER.error("Failed during execute command", e);
			cmd.clearResponseFields();
			cmd.addResponseLine("FAIL - Command timed out");
			cmd.addResponseLine("Device Communication Fault");
			cmd.addResponseLine(">");
			cmd.setCommsError(true);
			forceCloseConnection = true;
			return;
		} catch (IOException e)
		{
			LOGGER.error("Failed during execute command", e);
			cmd.clearResponseFields();
			cmd.addResponseLine("FAIL - I/O error");
			cmd.addResponseLine("Device Communication Fault");
			cmd.addResponseLine(">");
			cmd.setCommsError(true);
			forceCloseConnection = true;
			return;
		} catch (Throwable t)
		{
			LOGGER.error("Failed during execute command", t);
			if (t instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			cmd.clearResponseFields();
			cmd.addResponseLine("FAIL - Unexpected internal error during command execution");
			cmd.addResponseLine(">");
			cmd.setCommsError(true);
			forceCloseConnection = true;
			return;
		} finally
		{
			// --- Force close the connection ---
			if (forceCloseConnection)
			{
				// This runs before the lock is released, so a command waiting on cmdLock starts
				// only after the matching pooled sockets are closed.
				TimedLockingSocketPool.getInstance().forceCloseMatchingSockets(this.ipAddress, this.port);
			}
			// --- Release the command lock ---
			if (lockAcquired)
			{
				cmdLock.release();
			}
			LOGGER.trace("executeCommand: Finished for command '" + cmd.getCommand() + "'. Response lines: "
				+ (cmd.getResponseLines() != null ? cmd.getResponseLines().size() : "null"));
		}
	}

	@Override
	public void sendSyncAck()
	{
		try
		{
			// Sent as a normal length-prefixed frame; a failure is only logged.
			writeTCP(new byte[]{-1, 1});
		}
		catch (IOException e)
		{
			LOGGER.error("Error while send sync ack", e);
		}
	}

}
