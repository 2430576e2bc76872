/*
 * Keeps a list of Ethernet device interfaces up to date. Each pass of doScan sends a UDP locate
 * request, and scanIPAddress adds devices on request, either for one address or for each IPv4
 * address an mDNS service resolves to. A locate reply or an identity answer becomes one
 * CommsInterfaceEth per listed port, built by createInterface. addDevices then passes only the
 * interfaces it finds new against foundDevices to the device list. The poll thread and callers of
 * scanIPAddress both change foundDevices, so each read-and-change of it is done under its own
 * lock. Interfaces marked manual-identify are kept when a later poll no longer sees them.
 */
package lanviTra;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;
import Scan.ScanErrors;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import mDNS.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds Ethernet devices: a UDP locate at each poll, and on request at a given address or through mDNS.
 * Each port a device lists becomes one CommsInterfaceEth.
 */
public class EthScanner extends DeviceScannerBase {
	private static final Logger LOGGER = LoggerFactory.getLogger(EthScanner.class);

	/**
	 * Destination UDP port of every locate request, whether it is broadcast or sent to one
	 * address.
	 */
	private static final int LOCATE_PORT = 30303;
	private static final byte[] LOCATE_REQUEST = "Discovery: Who is out there?".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Fixed ports that identify tries when an address is given by hand and no locate reply has
	 * listed the device's own ports. 80 and 23 are the standard HTTP and Telnet ports.
	 */
	private static final int TCP_PORT = 9760;
	private static final int REST_PORT = 80;
	private static final int TELNET_PORT = 23;

	/**
	 * Read from a system property when the scanner is built, so the poll can be aimed at another
	 * broadcast address or a single address. The default is the IPv4 limited broadcast address.
	 */
	private final String locateAddress = System.getProperty("ethscanner.locateAddress", "255.255.255.255");
	/**
	 * Starts with no permits, so doScan's tryAcquire waits out the whole sleep time unless
	 * forceScan or shutdown releases one.
	 */
	private final Semaphore forceScanSignal = new Semaphore(0);
	/**
	 * Interfaces already handed to the device list. Guarded by synchronizing on the list itself,
	 * because both the poll thread and scanIPAddress callers change it.
	 */
	private final List<CommsInterfaceEth> foundDevices = new ArrayList<>();
	/**
	 * Volatile because isMdnsEnabled reads it without the lock that setEnableMdns holds while
	 * writing it. Null means mDNS discovery is off.
	 */
	private volatile JmDNS jmdns = null;

	public EthScanner(String appName) {
		super("EthScanner", appName);
		// Default wait between polls in milliseconds, the unit doScan passes to tryAcquire.
		// setScanTime changes it.
		setScanSleepTime(2000);
	}

	@Override
	protected void doScan() {
		scanRunning = true;

		// Each pass is one locate followed by a wait. The state goes to COMPLETE even when the
		// locate throws, so a failing network still shows finished passes.
		while (!terminate) {
			setScanState(DeviceScanState.INPROGRESS);
			try {
				List<CommsInterfaceEth> located = locate(locateAddress, false);
				synchronized (foundDevices) {
					// The held list is compared with this locate under the lock, so addDevices
					// cannot add to foundDevices in between. Interfaces found by identify or by a
					// manual locate survive a poll that no longer sees them.
					for (CommsInterfaceEth lost : CommsInterfaceEth.listNeDiff(foundDevices, located)) {
						if (!lost.isManualIdentify()) {
							foundDevices.remove(lost);
							removeFromDeviceList(lost);
						}
					}
				}
				addDevices(located);
			} catch (IOException e) {
				LOGGER.error("Error while locating devices", e);
			}
			setScanState(DeviceScanState.COMPLETE);

			try {
				// Returns early on a release from forceScan or shutdown. drainPermits then throws
				// away any extra releases, so three forceScan calls during one wait still cause
				// one immediate pass rather than three back to back.
				forceScanSignal.tryAcquire(getScanSleepTime(), TimeUnit.MILLISECONDS);
				forceScanSignal.drainPermits();
			} catch (InterruptedException e) {
				LOGGER.error("Interrupted while waiting for next scan", e);
			}
		}

		scanRunning = false;
	}

	/**
	 * Sends a locate request to an address and decodes every reply that comes within the scan timeout.
	 *
	 * @param address        where the request goes (a broadcast address or a single device)
	 * @param manualIdentify marks what is found as manually identified
	 * @return one interface per port that each replying device lists
	 */
	private List<CommsInterfaceEth> locate(String address, boolean manualIdentify) throws IOException {
		List<CommsInterfaceEth> located = new ArrayList<>();

		try (DatagramSocket socket = new DatagramSocket()) {
			// Enables sending to a broadcast address such as the default locateAddress.
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(LOCATE_REQUEST, LOCATE_REQUEST.length, InetAddress.getByName(address), LOCATE_PORT));

			// All replies share one deadline rather than one timeout each. With the 1000 ms scan
			// timeout, a reply at 400 ms leaves the next receive at most 600 ms. The loop ends
			// once the deadline passes or a receive times out.
			long endTime = System.currentTimeMillis() + getScanTimeout();
			long remaining;
			while ((remaining = endTime - System.currentTimeMillis()) > 0) {
				socket.setSoTimeout((int) remaining);
				// A new packet for each reply, so every receive starts with the full buffer
				// length. A reused DatagramPacket keeps the length of the last datagram it got and
				// would cut off a longer one.
				DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}

				// Fresh blocks for each reply keep interfaces of different devices from sharing
				// decoded data. The interfaces built below from one reply do share these three
				// objects.
				LocateDataBlock locateDataBlock = new LocateDataBlock();
				IDNInfo idnInfo = new IDNInfo();
				FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
				UDPPacketDecoder.decodeLocatePacket(reply, locateDataBlock, idnInfo, fixtureIdnInfo);

				String sender = reply.getAddress().getHostAddress();
				// A reply that fails to decode or carries no serial number is recorded against the
				// sender's address and skipped, so it yields no interface.
				if (locateDataBlock.packetError || idnInfo.getSerialNo() == null) {
					ScanErrors.INSTANCE.addError(sender, locateDataBlock.packetError ? "Locate reply has a packet error" : "Locate reply has no serial number");
					continue;
				}
				// Set before any interface is built, so every interface from this reply carries
				// the same flag.
				locateDataBlock.setManualIdentify(manualIdentify);

				// One interface for each port the reply lists, each with its own IO object for
				// that port. A device listing TCP, REST and Telnet ports gives three entries.
				if (locateDataBlock.hasTCPPort()) {
					located.add(createInterface(CommsInterfaceType.ETHTCP, locateDataBlock, idnInfo, fixtureIdnInfo,
							new TCP_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTcpPortStr()))));
				}
				if (locateDataBlock.hasRestPort()) {
					located.add(createInterface(CommsInterfaceType.ETHREST, locateDataBlock, idnInfo, fixtureIdnInfo,
							new Rest_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getRestPortStr()))));
				}
				if (locateDataBlock.hasTelnetPort()) {
					located.add(createInterface(CommsInterfaceType.ETHTELNET, locateDataBlock, idnInfo, fixtureIdnInfo,
							new Telnet_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTelnetPortStr()))));
				}
			}
		}
		return located;
	}

	/**
	 * Fixture identity is attached only when the decoder found a fixture name. Otherwise the
	 * interface keeps none, and mergeDetails skips it.
	 */
	private CommsInterfaceEth createInterface(CommsInterfaceType commsType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo, EthIOBase ethIO) {
		CommsInterfaceEth ethInterface = new CommsInterfaceEth(commsType, locateDataBlock, idnInfo, appName);
		ethInterface.setEth_IO(ethIO);
		if (fixtureIdnInfo.getName() != null) {
			ethInterface.setFixtureIdnInfo(fixtureIdnInfo);
		}
		return ethInterface;
	}

	/**
	 * Adds the interfaces not found before to the device list.
	 *
	 * @param located interfaces just found
	 * @return true if any of them was added
	 */
	private boolean addDevices(List<CommsInterfaceEth> located) {
		List<CommsInterfaceEth> newDevices;
		// The diff and addAll happen in one locked step, so no other locked step on foundDevices
		// can run between them. The device list is told outside the lock.
		synchronized (foundDevices) {
			newDevices = CommsInterfaceEth.listNeDiff(located, foundDevices);
			foundDevices.addAll(newDevices);
		}
		for (CommsInterfaceEth ethInterface : newDevices) {
			addToDeviceList(ethInterface);
		}
		return !newDevices.isEmpty();
	}

	/**
	 * Identifies a device at the given address: a locate, then an identity command over TCP, REST and Telnet,
	 * until one answers.
	 *
	 * @param address IPv4 address
	 * @return true if a device was found there
	 */
	public boolean scanIPAddress(String address) {
		// Pairs each attempt with the name that prefixes its error entry, for example "TCP: "
		// followed by the exception message.
		record ScanProtocol(String name, Callable<Boolean> task) {}

		List<ScanProtocol> protocols = List.of(
				new ScanProtocol("Locate", () -> {
					List<CommsInterfaceEth> located = locate(address, true);
					addDevices(located);
					return !located.isEmpty();
				}),
				new ScanProtocol("TCP", () -> identify(address, CommsInterfaceType.ETHTCP, new TCP_IO(address, TCP_PORT))),
				new ScanProtocol("REST", () -> identify(address, CommsInterfaceType.ETHREST, new Rest_IO(address, REST_PORT))),
				new ScanProtocol("Telnet", () -> identify(address, CommsInterfaceType.ETHTELNET, new Telnet_IO(address, TELNET_PORT))));

		// Tried in the order Locate, TCP, REST, Telnet, and the first that returns true ends the
		// search. An exception only records an error before the next attempt, so false means all
		// four failed or found nothing.
		for (ScanProtocol protocol : protocols) {
			try {
				if (protocol.task().call()) {
					return true;
				}
			} catch (Exception e) {
				ScanErrors.INSTANCE.addError(address, protocol.name() + ": " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Asks for the device's identity with "*idn?" over the given IO. A comms error becomes an
	 * IOException whose message is the joined response lines, which scanIPAddress records.
	 */
	private boolean identify(String address, CommsInterfaceType commsType, EthIOBase ethIO) throws IOException {
		CmdStruct cmd = new CmdStruct("*idn?");
		ethIO.executeCommand(cmd);
		if (cmd.isCommsError()) {
			throw new IOException(String.join(" ", cmd.getResponseLines()).trim());
		}

		IDNInfo idnInfo = new IDNInfo(cmd.getResponseLines());
		// An answer with no serial number gives no interface, so scanIPAddress goes on to the next
		// protocol.
		if (idnInfo.getSerialNo() == null) {
			return false;
		}

		// There is no locate reply here, so a block is built by hand. It holds the address, the
		// port the IO was made for and the manual flag, which keeps the poll from dropping the
		// interface.
		LocateDataBlock locateDataBlock = new LocateDataBlock();
		locateDataBlock.setIpAddr(address);
		locateDataBlock.setManualIdentify(true);
		locateDataBlock.setPort(commsType, ethIO.getPort());
		addDevices(List.of(createInterface(commsType, locateDataBlock, idnInfo, new FixtureIdnInfo(), ethIO)));
		return true;
	}

	/**
	 * Starts or stops finding devices through mDNS; each address a service of the mDNS type resolves to is identified.
	 *
	 * @param state true to start, false to stop
	 */
	public synchronized void setEnableMdns(boolean state) {
		// Synchronized so that concurrent calls cannot create two JmDNS instances or close one
		// twice. A repeated start or a repeated stop does nothing.
		if (state && jmdns == null) {
			try {
				jmdns = JmDNS.create(InetAddress.getLocalHost());
				jmdns.addServiceListener(Constants.TYPE, new ServiceListener() {
					@Override
					public void serviceAdded(ServiceEvent event) {
						// An added service is only named at this point. Requesting its info leads
						// to serviceResolved once its addresses are known.
						event.getDNS().requestServiceInfo(event.getType(), event.getName());
					}

					@Override
					public void serviceRemoved(ServiceEvent event) {
					}

					@Override
					public void serviceResolved(ServiceEvent event) {
						// Each IPv4 address of a resolved service goes through the same steps as
						// an address entered by hand.
						for (Inet4Address address : event.getInfo().getInet4Addresses()) {
							scanIPAddress(address.getHostAddress());
						}
					}
				});
			} catch (IOException e) {
				// If creation fails, jmdns stays null, so isMdnsEnabled reports false and a later
				// call can try again.
				LOGGER.error("Error while starting mDNS discovery", e);
			}
		} else if (!state && jmdns != null) {
			try {
				jmdns.close();
			} catch (IOException e) {
				LOGGER.error("Error while stopping mDNS discovery", e);
			}
			// Cleared even when close fails, so discovery counts as off and a later start builds a
			// new instance.
			jmdns = null;
		}
	}

	public boolean isMdnsEnabled() {
		return jmdns != null;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		setEnableMdns(false);
		// Wakes doScan's timed wait, so its loop can check terminate without sleeping out the rest
		// of the poll time.
		forceScanSignal.release();
	}

	@Override
	public void forceScan() {
		forceScanSignal.release();
	}

	@Override
	public int getScanTimeout() {
		// How long each locate listens for replies, in milliseconds. It does not depend on the
		// poll sleep time.
		return 1000;
	}

	@Override
	public String getScanTime() {
		// Reports the poll sleep time in milliseconds as text, the same value that setScanTime
		// sets.
		return Integer.toString(getScanSleepTime());
	}

	@Override
	public void setScanTime(int scanTime) {
		setScanSleepTime(scanTime);
	}
}
