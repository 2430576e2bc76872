package zalbeLix;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;
import commsInterface.DeviceDataBuffer;
import commsInterface.IFCommsIO;

import java.util.concurrent.Semaphore;

/**
 * Serial port driven by text commands. A reply runs until a ">" prompt line.
 */
public class CommsInterfaceSerial extends CommsInterfaceBase implements IFCommsIO {
	
	SerialPort port;
	
	private int delayBeforeOpenMs = 100;
	private int timeout = 500;
	
	/**
	 * Fair, so commands run one at a time in the order they arrive.
	 */
	public final Semaphore cmdLock = new Semaphore(1, true);
	
	/**
	 * Follows open() and close() of this object; executeCommand asks the port itself.
	 */
	public volatile boolean isOpen = false;

	private long lastRXTime;
	

	public CommsInterfaceSerial(SerialPort port, String appName) {	
		super(CommsInterfaceType.SERIAL, appName);

		this.port = port;
		String uniqueId = port.getSystemPortName().trim();
		setUniqueId(uniqueId);
	}
	
	public long timeSinceLastCommandMs() {
		// Counts from the last complete line or block received, or from open().
		return System.currentTimeMillis() - lastRXTime;
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public boolean open() {
		if (port.openPort(delayBeforeOpenMs)) {
			// semi-blocking reads with the configured read timeout
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
			isOpen = true;
			lastRXTime = System.currentTimeMillis();
			return true;
		}

		return false;
	}

	@Override
	public boolean close() {
		isOpen = false;
		return port.closePort();
	}

	@Override
	public void holdOpen() {
		
	}

	@Override
	public void forceClose() {
		
	}

	@Override
	public void lockDevice() {
		
	}

	@Override
	public void unlockDevice() {
		
	}
	
	@Override
	public void forceLockFlag(boolean value) {
		
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		
		boolean wasClosed = false;

		cmd.clearResponseFields();
		
		cmdLock.acquireUninterruptibly();

		try {
			cmd.clearResponseFields();
			
			// if the port was closed, open it for this command and close it again afterwards
			if (!port.isOpen()) {
				// A port opened only for this command is closed again after it.
				wasClosed = true;
				open();
			}
			
			if (port.isOpen()) {
				
				doTextIO(cmd);
				
				if (wasClosed) close();
			} else {
				// Open failed: nothing is sent and the command carries a comms error.
				cmd.setCommsError(true);
			}
			
		} finally {
			cmdLock.release();
		}
	}

	private void doTextIO(CmdStruct cmd) {
		
		String replyStr = null;
		
		StringBuilder sb = new StringBuilder();
		StringBuilder readSb = new StringBuilder();
		
		// prep outgoing text command (always add <CR><LF>)
		String command = cmd.getCommand().replaceAll("(\\r|\\n)", "") + "\r\n";
		
		if (!writeSerial(command.getBytes())) {
			// failed to write to serial port
			cmd.setCommsError(true);
		} else {
			
		    boolean replyDone = false;
		    
		    do {
			    readSb.setLength(0);
			    // On a read timeout the partial line is not appended, and the reply ends with a
			    // comms error.
			    if (readSerialLn(readSb)) {
			    	replyStr = readSb.toString();
			    } else {
			    	cmd.setCommsError(true);
			    	replyDone = true;
			    	replyStr = readSb.toString();
			    }
			    
			    // collect lines until the ">" prompt is seen
			    if (!replyDone) {
			    	
			    	if (replyStr != null) {
			    		sb.append(replyStr);
			    		
			    		// A line ending in ">" ends the read.
			    		if (replyStr.endsWith(">")) replyDone = true;
				    }
				    
			    }
			    
		    } while (!replyDone);
		    
		    if (sb.length() > 0) {
		    	
		    	int lineCount = 1;
			    
			    // add reply lines to response
			    String[] textStr = sb.toString().split("\\r\\n|\\n|\\r");
			    
			    if (textStr.length == 0) replyDone = true; 	// if length of 0, then there's no response 
			    else {
			    	
			    	for(String s: textStr) {
				    	
				    	// check for the probable echo on the first line
				    	if (command.startsWith(s) && lineCount == 1) {
				    		cmd.setProbableEcho(s);
				    		lineCount++;
				    	}
				    	// skip a first line that starts with CR/LF
				    	else if (s.startsWith("\r\n") && lineCount == 1) {
				    		//do nothing
				    	}
					    else {
					    	lineCount++;
					    	
					    	// do not add leading empty lines
					    	if (!cmd.getResponseLines().isEmpty() || !s.equals("")) {
					    		cmd.addResponseLine(s);
					    	}
						    
						    //once we see ">" then we're done
						    if (s.equals(">")) {
						    	replyDone = true; 
						    	// Lines after a bare ">" are ignored.
						    	return;
						    }
				    	}
				    }
			    }
		    }	    
		}
	}

	// read one line, ending at CR/LF or at a ">" prompt
	private boolean readSerialLn(StringBuilder sb) {
		byte[] oneChar = new byte[1];
		
		int result = -1;
		
		boolean haveLine = false;
		
	    do {
	    	result = port.readBytes(oneChar, oneChar.length);
	    	
	    	// On a timeout or error the bytes read so far stay in sb.
	    	if (result <= 0) return false;
	    	
	    	sb.append((char)oneChar[0]);
	    	
	    	int len = sb.length();
	    	
	    	//look for CrLf
	    	if (len >= 3) {
	    		//special case for handling a Chevron...
	    		if (oneChar[0] == '>') {
	    			haveLine = isCrLf(sb.charAt(len-3), sb.charAt(len - 2));
	    		} else {
	    			haveLine = isCrLf(sb.charAt(len-2), sb.charAt(len-1)); 
	    		
	    		}
	    	} else if (len >= 2) {
	    		haveLine = isCrLf(sb.charAt(len - 2), sb.charAt(len - 1));
	    	} else if (len == 1) {
	    		haveLine = oneChar[0] == '>';
	    	}
	    		
	    } while (!haveLine);
	    
	    lastRXTime = System.currentTimeMillis();
	    return true;
	}
	
	private boolean isCrLf(char c_2, char c_1) {
		return ((c_2 == '\r') && (c_1 == '\n')) || ((c_2 == '\n') && (c_1 == '\r'));
	}
	
	private DeviceDataBuffer readSerial() {		
		byte[] buffer = new byte[256];
		
		// Up to 256 bytes. Gives null when nothing arrived.
		int result = port.readBytes(buffer, buffer.length);
		
		//no bytes were received
		if (result <= 0) {
    		return null;
		}

	    DeviceDataBuffer ddBuff = new DeviceDataBuffer(result, buffer);
		
		lastRXTime = System.currentTimeMillis();
		
		return ddBuff;
	}
	
	private boolean writeSerial(byte[] bytes) {
		// A short write counts as a failure, and the rest is not resent.
		return port.writeBytes(bytes, bytes.length) == bytes.length;
	}

}
