/*
 * Talks to a device over a single long-lived TCP socket in plain text, with no length framing.
 * openSocket connects with up to two tries, sets the read timeout and drains the device's greeting
 * through consumePreamble. executeCommand serializes on cmdLock and opens the socket if needed.
 * doTextIO then writes the command, reads chunks until one ends in ">" and splits the text into
 * response lines, setting apart the echoed command. wasOpen records whether the socket was already
 * open, so doTextIO closes only a socket it opened for that command.
 */
package lanviTra;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;
import commsInterface.DeviceDataBuffer;
import commsInterface.IFCommsIO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Telnet_IO extends EthIOBase implements IFCommsIO
{
	public static final byte[] ENTER_BOOTLOAD_COMMAND = {2, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0};

	private final static Logger LOGGER = LoggerFactory.getLogger(Telnet_IO.class);

	public static final String interfaceOptionStr = CommsInterfaceType.ETHTELNET.getAlt1Text();

	private final static int defaultPort = 23;
	/**
	 * volatile so a thread checking socketIsOpen sees the latest socket set or cleared by another
	 * thread.
	 */
	private volatile Socket streamSocket = null;
	/**
	 * Read timeout in milliseconds applied with setSoTimeout; connecting uses a separate 50000 ms
	 * limit.
	 */
	private final int deviceTimeout = 5000;
	/**
	 * Set to null on open and after every readTCP call, so each readTCP starts with a fresh read.
	 */
	private DeviceDataBuffer tcpDataBuffer = null;
	private boolean wasOpen;

	public Telnet_IO(String ipAddr, int portAsInt)
	{
		commsInterfaceType = CommsInterfaceType.ETHTELNET;
		ipAddress = ipAddr;
		port = portAsInt;
	}

	private boolean socketIsOpen()
	{
		return streamSocket != null && !streamSocket.isClosed();
	}

	private void openSocket() throws IOException {
		// Allows at most two connect attempts; success sets retryCount to -1 to leave the loop.
		int retryCount = 2;
		boolean openFail = false;
		if (socketIsOpen()) {
			return;
		}
		while (retryCount > 0) {
			try {
				retryCount--;

				// Port precedence is overridePort, then port, then 23, with -1 meaning unset.
				int devicePort = overridePort;

				if (devicePort == -1) {
					devicePort = port;
				}

				if (devicePort == -1) {
					devicePort = defaultPort;
				}

				InetAddress address = InetAddress.getByName(ipAddress);

				streamSocket = new Socket();
				streamSocket.connect(new InetSocketAddress(address, devicePort), 50000);
				streamSocket.setSoTimeout(deviceTimeout);
				streamSocket.setReuseAddress(true);
				if (remoteIPAddress == null) {
					remoteIPAddress = streamSocket.getInetAddress();
				}

				tcpDataBuffer = null;

				openFail = false;
				retryCount = -1;
				// consumePreamble handles its own IOExceptions, so a greeting problem never
				// triggers a retry.
				consumePreamble();

			} catch (IOException e) {
				openFail = true;
				// Closes a half-opened socket before the next attempt or the final throw.
				if (streamSocket != null && !streamSocket.isClosed()) {
					streamSocket.close();
				}
				streamSocket = null;
			}
		}
		if (openFail) {
			throw new IOException("TCP: Socket Open Timeout");
		}
	}

	/**
	 * Reads until a chunk ends with '>' and more than 32 bytes have come in total, so a short bare
	 * prompt does not end the greeting. For example, 20 bytes ending in '>' continue, and a
	 * further 15 ending in '>' (35 total) finish. It also stops on a null read, and on the second
	 * IOException, since the first is tolerated.
	 */
	private void consumePreamble()
	{
		boolean done = false;
		int allowException = 1;
		int totalLength = 0;

		while (!done)
		{
			try
			{
				byte[] buffer = readTCP();
				if (buffer != null)
				{
					totalLength += buffer.length;
					if (buffer.length > 0)
					{
						int lastByte = buffer[buffer.length - 1];
						if (lastByte == '>')
						{
							done = totalLength > 32; // Consume to lose preamble message
						}
					}
				}
				else
				{
					done = true;
				}
			}
			catch (IOException e)
			{
				if (allowException == 0)
				{
					return;
				}
				else
				{
					allowException--;
				}
			}
		}
	}

	private void closeSocket() throws IOException {
		if (streamSocket != null) {
			streamSocket.close();
		}
		streamSocket = null;
	}

	@Override
	public boolean open()
	{
		try
		{
			openSocket();
		}
		catch (IOException e)
		{
			LOGGER.error("Error opening socket", e);
		}
		return socketIsOpen();
	}

	@Override
	public boolean close() {
		try
		{
			closeSocket();
		} catch (IOException e)
		{
			LOGGER.error("Error closing socket", e);
		}
		return !socketIsOpen();
	}

	@Override
	public void executeCommand(CmdStruct cmd)
	{
		cmd.clearResponseFields();
		try {
			// Waits at most one second for the lock before reporting a semaphore timeout.
			if (cmdLock.tryAcquire(1, TimeUnit.SECONDS)) {
				try {
					if (!socketIsOpen())  {
						openSocket();
						wasOpen = false;
					} else {
						wasOpen = true;
					}
					try {
						doTextIO(cmd);
					} catch (IOException e) {
						cmd.addResponseLine("Send Command Fail\n\r");
						cmd.addResponseLine(">");
						cmd.setCommsError(true);
						LOGGER.error("Error while executing command", e);
						// Closing after a failed exchange makes the next command reconnect.
						close();
					}
				} catch (IOException e) {
					// Reached when openSocket fails; only the error flag is set and no response
					// lines are added.
					cmd.setCommsError(true);
					LOGGER.error("Error while executing command", e);
				} finally {
					cmdLock.release();
				}
			} else {
				cmd.addResponseLine("Send Packet Fail (Semaphore Timeout)\n\r");
				cmd.addResponseLine(">");
				cmd.setCommsError(true);
			}
		} catch (InterruptedException e) {
			LOGGER.error("Interrupted while executing command", e);
			cmd.setCommsError(true);
			Thread.currentThread().interrupt();
		}
	}

	private void doTextIO(CmdStruct cmd) throws IOException {
		// Fifty null reads in a row end the loop; any data resets the count.
		final int nullReplyCountReset = 50;
		int nullReplyCount = nullReplyCountReset;

		String replyStr = null;
		StringBuilder sb = new StringBuilder();

		String command = cmd.getCommand().replaceAll("([\\r\\n])", "") + "\r\n";

		// getBytes without a charset uses the platform default encoding.
		streamSocket.getOutputStream().write(command.getBytes());

		boolean replyDone = false;

		// Device should terminate reply with a ">" on a newline if there is a reply...
		// ...which some commands don't, so need a way to prematurely terminate, which is
		// what the nullReplyCount is for

		do {
			try {
				byte[] buf = readTCP();
				if (buf != null) {
					replyStr = new String(buf);
					nullReplyCount = nullReplyCountReset;
				} else {
					replyStr = null;
					if (--nullReplyCount <= 0) {
						replyDone = true;
					}
				}
			} catch (IOException e) {
				cmd.clearResponseFields();
				sb.setLength(0);
				cmd.addResponseLine("Send Packet Fail (Message Timeout of " + deviceTimeout + " exceeded)\n\r");
				cmd.addResponseLine(">");
				cmd.setCommsError(true);
				replyDone = true;
			}

			if (!replyDone && replyStr != null) {
				sb.append(replyStr);
				// A reply is complete only when a chunk ends exactly with '>'; a prompt followed
				// by whitespace keeps the loop reading.
				if (replyStr.endsWith(">")) {
					replyDone = true;
				}
			}
		} while (!replyDone);

		int lineCount;

		if (!sb.isEmpty()) {
			lineCount = 0;

			String[] textStr = sb.toString().split("\\r\\n|\\n|\\r");

			if (textStr.length == 0) {
				replyDone = true;
			} else {
				for (String s : textStr) {
					// Only the first line matching the sent command is treated as its echo
					if (command.startsWith(s) && ++lineCount == 1) {
						cmd.setProbableEcho(s);
					} else {
						// Blank lines are skipped until the first non-empty response line; after
						// that they are kept.
						if (!cmd.getResponseLines().isEmpty() || !s.equals("")) {
							cmd.addResponseLine(s);
						}
						// Stops at the first ">" line, dropping any text after it.
						if (s.equals(">")) {
							replyDone = true;
							break;
						}
					}
				}
			}
		}

		if (!wasOpen) {
			closeSocket();
		}
	}

	/**
	 * Performs one blocking read of up to 4096 bytes. It returns null when the stream has ended
	 * (len -1) or nothing was read, and throws SocketTimeoutException after deviceTimeout.
	 */
	private byte[] readTCP() throws IOException {
		byte[] retVal = null;
		if (tcpDataBuffer == null) {
			int QTCP_MAX_BUFFER_SIZE = 4096;
			tcpDataBuffer = new DeviceDataBuffer();
			tcpDataBuffer.buffer = new byte[QTCP_MAX_BUFFER_SIZE];
			tcpDataBuffer.len = streamSocket.getInputStream().read(tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length);
		}
		if (tcpDataBuffer.len > 0) {
			retVal = Arrays.copyOfRange(tcpDataBuffer.buffer, 0, tcpDataBuffer.len);
		}
		tcpDataBuffer = null;
		return retVal;
	}

}
