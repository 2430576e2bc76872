/*
 * Sends each command to a device as one HTTP GET over a socket from a shared pool and collects the
 * body lines of the reply as the command's response. No connection is kept between commands.
 * executeCommand acquires a socket, writes the request and reads until the server closes. It then
 * force-closes the pool's sockets for this address and port, which is why open and close simply
 * report success.
 */
package lanviTra;

import Elsano.CommonInterfaceParameters;

import com.elsano.qc.utils.DebugUtil;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import lanviTra.sockets.TimedLockingSocketPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rest_IO extends EthIOBase implements IFCommsIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(Rest_IO.class);
    public final static String interfaceOptionStr = CommsInterfaceType.ETHREST.getAlt1Text();

    public Rest_IO(String ipAddr, int portAsInt) {

        commsInterfaceType = CommsInterfaceType.ETHREST;
        ipAddress = ipAddr;
        port = portAsInt;
    }

    private Socket acquireSocket() throws IOException, InterruptedException {
        // Passes the configured TCP timeout for both timeout arguments of the pool call.
        return TimedLockingSocketPool.getInstance().acquireSocket(ipAddress, port, CommonInterfaceParameters.getTcpTimeoutMillis(), CommonInterfaceParameters.getTcpTimeoutMillis());
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public boolean close() {
        return true;
    }

    @Override
    public void forceClose() {
        TimedLockingSocketPool.getInstance().forceCloseMatchingSockets(ipAddress, port);
    }

    @Override
    public void executeCommand(CmdStruct cmd) {

        String replyLine;
        cmd.clearResponseFields();
        boolean headerSkipped = false;

        // The socket, writer and reader close automatically in reverse order when the block ends,
        // whether it ends normally or by exception.
        try (Socket socket = acquireSocket(); PrintWriter pw = new PrintWriter(socket.getOutputStream()); BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

            if (remoteIPAddress == null) {
                remoteIPAddress = socket.getInetAddress();
            }

            // Only spaces are percent-encoded; the rest of the command text goes into the path as
            // written.
            String command = cmd.getCommand().replace(" ", "%20");
            pw.print("GET /" + command + " HTTP/1.1\r\n");
            pw.print("Host: " + ipAddress + "\r\n");
            pw.print("User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:43.0) Gecko/20100101 Firefox/43.0\r\n");
            pw.print("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n");
            pw.print("Accept-Language: null\r\n");
            pw.print("Accept-Encoding: identity\r\n");
            pw.print("DNT: 1\r\n");
            // Asking the server to close lets readLine return null at the end of the body, which
            // ends the read loop.
            pw.print("Connection: close\r\n");
            pw.print("\r\n");
            pw.flush();
            try {
                while ((replyLine = br.readLine()) != null) {
                    // This check comes before the blank-line test, so the separator itself is not
                    // stored. A reply made of a status line, a header, a blank line and "OK"
                    // yields just "OK". Blank lines inside the body are kept.
                    if (headerSkipped) {
                        cmd.addResponseLine(replyLine);
                    }
                    // an empty line marks the end of the HTTP header; the payload follows
                    if (replyLine.isEmpty()) {
                        headerSkipped = true;
                    }
                }
            } catch (IOException e) {
                cmd.addResponseLine("Send Packet Fail\n\r");
                cmd.addResponseLine(">");
                cmd.setCommsError(true);
                LOGGER.error("Send command fail", e);
            }


        } catch (UnknownHostException e) {
            DebugUtil.debugMsgln("Host Not Found");
            cmd.addResponseLine("Host Not Found\n\r");
            cmd.addResponseLine(">");
            cmd.setCommsError(true);
            LOGGER.error("Host not found", e);
        } catch (IOException|InterruptedException e) {
            DebugUtil.debugMsgln("Create Socket Fail");
            cmd.addResponseLine("Create Socket Fail\n\r");
            cmd.addResponseLine(">");
            cmd.setCommsError(true);
            LOGGER.error("Create socket fail", e);
        } finally {
            // Runs on success and on failure, releasing any pooled socket left for this address
            // and port.
            forceClose();
            LOGGER.debug("Socket for " + ipAddress + " force closed after command.");
        }
    }
}
