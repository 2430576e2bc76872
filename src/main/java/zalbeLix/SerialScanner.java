/*
 * Finds serial devices by probing ports. Each scan pass lists the ports, starts one SerialPortScan
 * on the thread pool for each descriptive port name it has not seen, and terminates the scanners
 * whose port has gone. Each scanner opens its port, sends "*Serial?" (and, when no echo comes
 * back, "conf term user"), then adds its interface to scannedDevices or removes it. Both changes
 * run under listAccess, and scannedDeviceListChange compares scannedDevices with
 * prevScannedDevices so that addToDeviceList and removeFromDeviceList fire once per change.
 */
package zalbeLix;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialScanner extends DeviceScannerBase {
	private static final Logger LOGGER = LoggerFactory.getLogger(SerialScanner.class);

	// Default port settings for devices
	private final PortSettings elsanoDefault = new PortSettings(19200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY, SerialPort.FLOW_CONTROL_DISABLED);
	
	/**
	 * Each scanner loops until terminated, so this cached pool holds one busy thread per known
	 * port.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	
	public SerialScanner (String appName) {
		super("SerialScanner", appName);
		setScanState(DeviceScanState.NA);
		setScanSleepTime(200); 
		
	}
	
	
	@Override
	protected void doScan()
	{
		// Each pass runs _scan and then sleeps for the scan sleep time, which the constructor sets
		// to 200 ms. An interrupt is only logged, and the loop goes on until terminate is set.
		scanRunning = true;

		do {

			try {
				_scan();

				if (this.getScanSleepTime() > 0) Thread.sleep(this.getScanSleepTime());
				
			} catch (InterruptedException e) {
				LOGGER.error("Interrupt while doing scan", e);
			}	
		} while (!terminate);
		
		scanRunning = false;
	}
	
	
	@Override
	public void shutdown() {
		super.shutdown();
		
		// This only sets each scanner's flag. Each thread finishes its current command, closes its
		// port and removes its own device.
		for (String key : portScanners.keySet()) {
			portScanners.get(key).terminate();
		}
		
		executor.shutdown();
		
		try {
			// Waits at most one second and does not force running scanner threads to stop.
			executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			LOGGER.error("Interrupt while shutting down", e);
		}
	}
	
	/**
	 * Holds jSerialComm setting constants. applySettingsTo calls a setter only when the port's
	 * current value differs.
	 */
	private static class PortSettings {
		private int baudRate, numDataBits, numStopBits, parity, flowControl;
		
		public PortSettings(int baudRate, int numDataBits, int numStopBits, int parity, int flowControl) {
			storeSettings(baudRate, numDataBits, numStopBits, parity, flowControl);
		}
		
		private void storeSettings(int baudRate, int numDataBits, int numStopBits, int parity, int flowControl) {
			this.baudRate = baudRate;
			this.numDataBits = numDataBits;
			this.numStopBits = numStopBits;
			this.parity = parity;
			this.flowControl = flowControl;
		}
		
		public void applySettingsTo(SerialPort port) {
			// Apply baud rate
			if (port.getBaudRate() != baudRate) {
				port.setBaudRate(baudRate);
			}
			
			// Apply number of data bits
			if (port.getNumDataBits() != numDataBits) {
				port.setNumDataBits(numDataBits);
			}
			
			// Apply number of stop bits
			if (port.getNumStopBits() != numStopBits) {
				port.setNumStopBits(numStopBits);
			}
			
			// Apply parity
			if (port.getParity() != parity) {
				port.setParity(parity);
			}
			
			// Apply flow control
			if (port.getFlowControlSettings() != flowControl) {
				port.setFlowControl(flowControl);
			}
		}
	}
	
	/**
	 * Guarded by listAccess because every port thread changes it. prevScannedDevices holds the set
	 * last passed to the base device list.
	 */
	private final List<CommsInterfaceSerial> scannedDevices = new ArrayList<CommsInterfaceSerial>();
	private final List<CommsInterfaceSerial> prevScannedDevices = new ArrayList<CommsInterfaceSerial>();
	
	
	public final Semaphore listAccess = new Semaphore(1, true);
	
	class SerialPortScan implements Runnable {
		private final String name;
		private volatile boolean terminate = false;
		
		private final CommsInterfaceSerial cis;
		
		public volatile boolean isStopped = false;
		
		public SerialPortScan(SerialPort port) {
			this.name = port.getDescriptivePortName();
			
			// Apply default port settings
			elsanoDefault.applySettingsTo(port);
			
			cis = new CommsInterfaceSerial(port, appName);
		}
		
		public void terminate() {
			terminate = true;
		}
		
		private void scanDelay() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LOGGER.error("Interrupt while scan delay", e);
			}
		}
		
		@Override
		public void run() {
			Thread.currentThread().setName(name);
			
			do {		
				
				// While the interface is assigned to a device, the scanner leaves the port alone
				// and only polls every 100 ms.
				if (cis.isAssignedToDevice()) {
					scanDelay();
				}
				else {
					if (cis.isOpen) {
						
						
						int commandDwellTimeMs = 500;
						
						// At least 500 ms must pass since the last received line, or since open,
						// before the next probe. For example, after an open at t=0 the scanner
						// waits in 100 ms steps and probes at about t=500.
						if (cis.timeSinceLastCommandMs() < commandDwellTimeMs) {
							scanDelay();
						} else {
							
							boolean goodDevice = false;

							//ask for serial
							CmdStruct cmdSerial = new CmdStruct("*Serial?");
							cis.executeCommand(cmdSerial);
							
							// A read counts as good when at least one line came back before the
							// ">" prompt or a read timeout.
							boolean goodRead = !cmdSerial.getResponseLines().isEmpty();
							
							//check for probable echo
							boolean goodEcho = cmdSerial.getProbableEcho() != null 
									&& cmdSerial.getProbableEcho().toLowerCase().startsWith("*serial?");
							
							// No echo seen, so check whether the device accepts the config command
							if (goodRead && !goodEcho) {
								// With no echo seen, the device is still accepted when this
								// command returns exactly two lines and the first starts with
								// "ok", in any case.
								CmdStruct cmdConf = new CmdStruct("conf term user");
								cis.executeCommand(cmdConf);
								
								if (cmdConf.getResponseLines().size() == 2 && cmdConf.getResponseLines().get(0).toLowerCase().startsWith("ok")) {
									goodEcho = true;
								}	
							}

							// The expected reply is the serial number followed by the prompt, for
							// example ["12345", ">"]. A first line starting with "fail" rejects
							// the device.
							if (goodRead && goodEcho && cmdSerial.getResponseLines().size() == 2) {														
								String sNo = cmdSerial.getResponseLines().get(0);
								
								if (!sNo.toLowerCase().startsWith("fail")) {
									cis.setCommsSerialNo(sNo);
									
									goodDevice = true;
								}
							} 
							
							// Add or remove from the scanned list
							if (goodDevice) {
								// The port is closed and freed. On the next pass, if the interface
								// is still unassigned, the scanner reopens the port and probes
								// again.
								cis.close();
								addScannedDevice(cis);
							} else {
								removeScannedDevice(cis);
							}
						}
					} else if (!cis.open()) {
						// A failed open is retried after 100 ms. After a successful open the loop
						// goes straight to the dwell check.
						scanDelay();
					}
				}	
			} while (!terminate);
			
			// Runs once the loop exits, so the port is closed and the device is dropped from the
			// list.
			cis.close();
			
			if (terminate) {
				removeScannedDevice(cis);
			}
			
			isStopped = true;
		}	
	}
	
	private void addScannedDevice(CommsInterfaceSerial cis) {
		
		try {
			listAccess.acquire();
			
			try {
				// The contains check ignores duplicates, so a device found again on a later pass
				// raises no second list change.
				if (! scannedDevices.contains(cis)) {
					scannedDevices.add(cis);
					
					// Runs while listAccess is still held, so no other port thread can change the
					// lists during the comparison.
					scannedDeviceListChange();
				}
			} finally {
				listAccess.release();
			}
			
		} catch (InterruptedException e) {
			LOGGER.error("Interrupt while adding device", e);
		}
	}
	
	private void removeScannedDevice(CommsInterfaceSerial cis) {
		try {
			listAccess.acquire();
			
			try {
				if (scannedDevices.contains(cis)) {
					scannedDevices.remove(cis);
					
					scannedDeviceListChange();
				}
			} finally {
				listAccess.release();
			}

		} catch (InterruptedException e) {
			LOGGER.error("Interrupt while removing device", e);
		}
	}
	
	private final Map<String, SerialPortScan> portScanners = new HashMap<String, SerialPortScan>();
	
	private void _scan() {
		
		SerialPort ports[] = SerialPort.getCommPorts();
		
		for (SerialPort port : ports) {
			
			// Cache all scanners
			String portId = port.getDescriptivePortName();
			
			if (! portScanners.containsKey(portId)) {
				SerialPortScan sps = new SerialPortScan(port);
				portScanners.put(portId, sps);
				
				executor.submit(sps);
			}
		}
		
		// Stale keys are gathered first and removed afterwards, because removing from portScanners
		// while iterating its keySet would throw ConcurrentModificationException.
		List<String> portKeys = new ArrayList<String>();
		
		// Remove any stale scanners
		for (String key : portScanners.keySet()) {
			
			boolean foundInPorts = false;
			
			for (SerialPort port : ports) {
				String portId = port.getDescriptivePortName();
				
				if (key.equals(portId)) {
					foundInPorts = true;
					break;					
				}
			}
			
			if (! foundInPorts) {
				portKeys.add(key);
			}
		}
		
		for (String key : portKeys) {
			// Only flags the runnable. Its thread closes the port and removes the device itself.
			portScanners.get(key).terminate();
			
			portScanners.remove(key);
		}

	}
	
	/**
	 * Example: with prev [A,B] and current [B,C], C is added to the device list, A is removed, and
	 * prev ends as [B,C].
	 */
	private void scannedDeviceListChange() {
		
		List<CommsInterfaceSerial> newDevices = new ArrayList<CommsInterfaceSerial>();
		List<CommsInterfaceSerial> removedDevices = new ArrayList<CommsInterfaceSerial>();
		
		if (!scannedDevices.isEmpty()) {
			for (CommsInterfaceSerial cis : scannedDevices) {
				if (!prevScannedDevices.contains(cis)) newDevices.add(cis);
			}
		}
		
		if (!prevScannedDevices.isEmpty()) {
			for (CommsInterfaceSerial cis : prevScannedDevices) {
				if (!scannedDevices.contains(cis)) removedDevices.add(cis);
			}
		}
		
		for (CommsInterfaceSerial cis : newDevices) {
			prevScannedDevices.add(cis);
			addToDeviceList(cis);
		}
		
		for (CommsInterfaceSerial cis : removedDevices) {
			prevScannedDevices.remove(cis);
			removeFromDeviceList(cis);
		}

	}
}
