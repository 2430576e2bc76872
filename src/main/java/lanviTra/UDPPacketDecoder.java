/*
 * Parses the payload of a UDP locate response as a run of fields, each starting with a one-byte
 * tag, and writes the decoded values into three caller-supplied holders: network identity into
 * LocateDataBlock, unit details into IDNInfo and fixture details into FixtureIdnInfo.
 * decodeLocatePacket walks the bytes and dispatches on each tag. It decodes text fields inline and
 * hands the address, host name and MAC type fields to private helpers, each of which returns the
 * index where the walk resumes. Setting the shared packetError flag on LocateDataBlock is how any
 * step stops the walk. IDNInfo.postSetup runs once at the end, unless the header skip fails first.
 */
package lanviTra;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Decodes locate response packets received over UDP.
 */
public class UDPPacketDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(UDPPacketDecoder.class);

    /**
     * Tag values are compared against the first byte of each field after it is read as unsigned,
     * so the entries from 128 up can match bytes that Java holds as negative.
     */
    private final static int LOCATE_END = 1;
    private final static int LOCATE_MAC_ADDR = 2;
    private final static int LOCATE_MAC_TYPE = 3;
    private final static int LOCATE_HOST_NAME = 4;
    private final static int LOCATE_IP4_ADDR = 5;
    private final static int UNITBAR_FW = 128;
    private final static int UNITBAR_BOOTLOADER = 129;
    private final static int UNITBAR_FPGA = 130;
    private final static int UNITBAR_SERIAL_NO = 131;
    private final static int UNITBAR_REST_PORT = 132;
    private final static int UNITBAR_TCP_PORT = 133;
    private final static int UNITBAR_ENCLOSURE_SERIAL_NO = 134;
    private final static int UNITBAR_ENCLOSURE_POSITION = 135;
    private final static int UNITBAR_ALIAS = 136;
    private final static int UNITBAR_PRODUCT_STRING = 137;
    private final static int UNITBAR_TELNET_PORT = 138;
    private final static int FIXTURE_NAME = 140;
    private final static int FIXTURE_FPGA = 141;

    /**
     * Each field is a tag byte followed by its payload: text payloads run up to a CR LF pair, and
     * address payloads have a fixed length. The holders are changed in place, so a field absent
     * from the packet leaves any earlier value in its holder untouched.
     */
    public static void decodeLocatePacket(DatagramPacket receivedPacket, LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo) {
        int length = receivedPacket.getLength();
        // Copying only getLength() bytes makes data.length the packet size, which the helpers use
        // as their bound instead of the full capacity of the receive buffer.
        byte[] data = Arrays.copyOf(receivedPacket.getData(), length);
        int index = 0;
        // Stays zero until the header skip in the default branch has run; after that, a further
        // unknown tag counts as an error.
        int delChar = 0;
        // A set packetError ends decoding at once; values stored by earlier fields are kept.
        while (index < length && !locateDataBlock.packetError) {

            // Masking turns a signed byte such as 0x80 (-128) into 128 so it can match UNITBAR_FW.
            int id = data[index] & 0xFF;

            switch (id) {

                case LOCATE_MAC_ADDR: // MAC ADDR '02'
                    index = processMACAddress(index, data, locateDataBlock);
                    LOGGER.debug("[" + System.currentTimeMillis() + "] Decoding locate response from "+locateDataBlock.getMacAddress());
                    break;
                case LOCATE_MAC_TYPE: // MAC Type '03'
                    index = processMACType(index, data, locateDataBlock);
                    break;
                case LOCATE_HOST_NAME: // Host Name '04'
                    index = processHostName(index, data, locateDataBlock);
                    break;
                case LOCATE_IP4_ADDR: // IPV4 Address '05'
                    index = processIP4Address(index, data, locateDataBlock);
                    break;
                case UNITBAR_FW:
                    // UNITBAR FW '80'
                    index += 1;
                    byte[] fw = new byte[32];
                    int fwInd = 0;
                    // Copying stops at a CR, at a byte followed by LF, or when fewer than two
                    // bytes remain; the same loop recurs in every text branch below. Example: tag
                    // 0x80 then '1' '.' '2' CR LF copies "1.2" and leaves index on the CR, which
                    // the skip after the switch consumes together with the LF.
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        // More than 32 payload bytes sets packetError, which ends the outer loop,
                        // but the 32 bytes copied so far are still stored below.
                        if (fwInd >= fw.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        fw[fwInd++] = data[index++];
                    }
                    // Unfilled slots of the buffer stay zero, and trim() removes those NUL
                    // characters along with spaces because it strips every char up to U+0020.
                    // Bytes are decoded with the platform default charset.
                    String byteToStr = new String(fw);
                    idnInfo.setFw(byteToStr.trim());
                    break;
                case UNITBAR_BOOTLOADER:
                    // UNITBAR bootloader '81'
                    index += 1;
                    byte[] bootLoader = new byte[32];
                    int bootLoaderInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (bootLoaderInd >= bootLoader.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        bootLoader[bootLoaderInd++] = data[index++];
                    }
                    String bootloaderVersion = new String(bootLoader).trim();
                    idnInfo.setBootLoader(bootloaderVersion);
                    break;
                case UNITBAR_FPGA:
                    // UNITBAR FPGA no '82'
                    index += 1;
                    byte[] FPGA = new byte[32];
                    int FPGAInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (FPGAInd >= FPGA.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        FPGA[FPGAInd++] = data[index++];
                    }
                    String byteToStrFPGA = new String(FPGA);
                    idnInfo.setFpga_1(byteToStrFPGA.trim());
                    break;
                case UNITBAR_SERIAL_NO:
                    // UNITBAR serial no '83'
                    index += 1;
                    byte[] serialNo = new byte[32];
                    int serialNoInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (serialNoInd >= serialNo.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        serialNo[serialNoInd++] = data[index++];
                    }

                    String serialNoStr = new String(serialNo).trim();

                    // A serial number containing any char outside 0x00 to 0x7F is dropped rather
                    // than stored, which leaves the previous value in idnInfo.
                    Pattern pattern = Pattern.compile("[^\\x00-\\x7F]");
                    boolean isError = pattern.matcher(serialNoStr).find(); // Check if serial no has illegal chars in it.

                    if (!isError) {
                        idnInfo.setSerialNo(serialNoStr.trim());
                    }
                    break;
                case UNITBAR_REST_PORT:
                    // UNITBAR REST port '84'
                    index += 1;
                    byte[] restPort = new byte[32];
                    int restPortInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (restPortInd >= restPort.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        restPort[restPortInd++] = data[index++];
                    }
                    String restPortStr = new String(restPort);
                    locateDataBlock.setRestPortStr(restPortStr.trim());
                    break;
                case UNITBAR_TCP_PORT:
                    // UNITBAR TCP port '85'
                    index += 1;
                    byte[] tcpPort = new byte[32];
                    int tcpPortInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (tcpPortInd >= tcpPort.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        tcpPort[tcpPortInd++] = data[index++];
                    }
                    String tcpPortStr = new String(tcpPort);
                    locateDataBlock.setTcpPortStr(tcpPortStr.trim());
                    break;
                case UNITBAR_ENCLOSURE_SERIAL_NO:
                    // UNITBAR Enclosure serial no '86'
                    index += 1;
                    byte[] encSerialNo = new byte[32];
                    int encSerialNoInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (encSerialNoInd >= encSerialNo.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        encSerialNo[encSerialNoInd++] = data[index++];
                    }
                    String encSerialNoStr = new String(encSerialNo).trim();

                    // Same ASCII-only rule as the unit serial number.
                    Pattern pattern2 = Pattern.compile("[^\\x00-\\x7F]");
                    boolean isError2 = pattern2.matcher(encSerialNoStr).find(); // Check if serial no has illegal chars in it.

                    if (!isError2) {
                        idnInfo.setEnclosureSerialNo(encSerialNoStr);
                    }
                    break;
                case UNITBAR_ENCLOSURE_POSITION:
                    // UNITBAR Enclosure position '87'
                    index += 1;
                    byte[] encPosition = new byte[32];
                    int encPositionInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (encPositionInd >= encPosition.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        encPosition[encPositionInd++] = data[index++];
                    }
                    String encPositionStr = new String(encPosition);
                    idnInfo.setEnclosurePosition(encPositionStr.trim());
                    break;

                case UNITBAR_ALIAS:
                    // UNITBAR alias name '88'
                    index += 1;
                    byte[] alias = new byte[32];
                    int aliasInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (aliasInd >= alias.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        alias[aliasInd++] = data[index++];
                    }
                    String aliasStr = new String(alias);
                    idnInfo.setAlias(aliasStr.trim());
                    break;

                case UNITBAR_PRODUCT_STRING:
                    // UNITBAR product string '89'
                    index += 1;
                    // The product string and both fixture fields allow 64 bytes instead of 32.
                    byte[] prodString = new byte[64];
                    int prodStringInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (prodStringInd >= prodString.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        prodString[prodStringInd++] = data[index++];
                    }
                    String prodStringStr = new String(prodString);
                    idnInfo.setProdString(prodStringStr.trim());
                    break;

                case UNITBAR_TELNET_PORT:
                    // UNITBAR TELNET port '8a'
                    index += 1;
                    byte[] telnetPort = new byte[32];
                    int telnetPortInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (telnetPortInd >= telnetPort.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        telnetPort[telnetPortInd++] = data[index++];
                    }
                    String telnetPortStr = new String(telnetPort);
                    locateDataBlock.setTelnetPortStr(telnetPortStr.trim());
                    break;

                // Fixture fields go into fixtureIdnInfo rather than idnInfo.
                case FIXTURE_NAME:
                    index += 1;
                    byte[] fxName = new byte[64];
                    int fxNameInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (fxNameInd >= fxName.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        fxName[fxNameInd++] = data[index++];
                    }
                    String fxNameStr = new String(fxName);
                    fixtureIdnInfo.setName(fxNameStr.trim());
                    break;

                case FIXTURE_FPGA:
                    index += 1;
                    byte[] fxFpga = new byte[64];
                    int fxFpgaInd = 0;
                    while (index + 1 < length && data[index] != 13 && data[index + 1] != 10) {
                        if (fxFpgaInd >= fxFpga.length) {
                            locateDataBlock.packetError = true;
                            break;
                        }
                        fxFpga[fxFpgaInd++] = data[index++];
                    }
                    String fxFpgaStr = new String(fxFpga);
                    fixtureIdnInfo.setFpga_1(fxFpgaStr.trim());
                    break;

                case LOCATE_END: // Locate end
                    // Jumping index to the end stops the loop without setting packetError, so
                    // postSetup still runs and any bytes after this tag are ignored.
                    index = length;
                    break;
                default:
                    // Unknown field: the first time, skip past a legacy header of two line feeds.
                    if (delChar == 0) {
                        // The scan restarts at byte 0, not at the unknown tag, and leaves index
                        // just past the second LF in the packet, where the next tag is read.
                        index = 0;
                        int delCount = 0;
                        while ((index < length) && (delCount < 2)) {
                            if (data[index] == 10) {
                                delCount++;
                            }
                            index++;
                        }
                        if (delCount != 2) {
                            // With fewer than two LF bytes anywhere in the packet, decoding stops
                            // here and postSetup is not called.
                            return;
                        }
                        delChar = 1;
                    } else {
                        // Any unknown tag after the header skip is treated as a corrupt packet.
                        locateDataBlock.packetError = true;
                    }
                    break;
            }
            // A field may be followed by CR, LF, both or neither; each byte is skipped only if
            // present, so a field with no terminator resumes straight at the following byte.
            if (index < length && data[index] == 0x0D) {
                index++;
            }
            if (index < length && data[index] == 0x0A) {
                index++;
            }
        }
        // Reached after LOCATE_END, after the bytes run out, or after an error.
        idnInfo.postSetup();
    }

    /**
     * Expects the tag at index followed by four address bytes, and returns the index just past the
     * last of them.
     */
    private static int processIP4Address(int index, byte[] data, LocateDataBlock locateDataBlock) {
        byte[] ipv4Address = new byte[4];
        int type = ipv4Address.length;
        int i = 0;
        // Requires index + 4 < data.length. Example: a tag at 10 in a 15-byte packet gives 14 <
        // 15, so bytes 11 to 14 are read; in a 14-byte packet the field is rejected and
        // packetError is set.
        if (index + ipv4Address.length >= data.length) {
            locateDataBlock.packetError = true;
            return index;
        }
        index++;
        while (type > 0) {
            ipv4Address[i++] = data[index++];
            type--;
        }
        StringBuilder ipAddr = new StringBuilder(22);
        for (byte b : ipv4Address) {
            if (!ipAddr.isEmpty()) {
                ipAddr.append('.');
            }
            ipAddr.append(String.format("%d", b & 0xFF));
        }
        locateDataBlock.setIpAddr(ipAddr.toString());
        return index;
    }

    /**
     * Unlike the text branches in decodeLocatePacket, the host name is limited to 16 bytes and is
     * not stored at all when it overflows. The string is built from exactly arrIndex bytes, so no
     * trimming is needed. Returns the index where copying stopped.
     */
    private static int processHostName(int index, byte[] data, LocateDataBlock locateDataBlock) {
        byte[] hostName = new byte[16];
        int arrIndex = 0;
        index++;
        while ((index + 1 < data.length) && (data[index] != '\r') && (data[index + 1] != '\n')) {
            if (arrIndex >= hostName.length) {
                locateDataBlock.packetError = true;
                break;
            }
            hostName[arrIndex++] = data[index++];
        }
        if (!locateDataBlock.packetError) {
            String byteToStr = new String(hostName, 0, arrIndex);
            locateDataBlock.setHostName(byteToStr);
        }
        return index;
    }

    /**
     * Follows the same rules as processHostName, but stores the result as the MAC type.
     */
    private static int processMACType(int index, byte[] data, LocateDataBlock locateDataBlock) {
        byte[] macType = new byte[16];
        index++;
        int arrIndex = 0;
        while ((index + 1 < data.length) && (data[index] != '\r') && (data[index + 1] != '\n')) {
            if (arrIndex >= macType.length) {
                locateDataBlock.packetError = true;
                break;
            }
            macType[arrIndex++] = data[index++];
        }
        if (!locateDataBlock.packetError) {
            String byteToStr = new String(macType, 0, arrIndex);
            locateDataBlock.setMacType(byteToStr);
        }
        return index;
    }

    /**
     * Reads the six bytes after the tag and stores them as lower-case hex pairs joined by colons,
     * returning the index just past them.
     */
    private static int processMACAddress(int index, byte[] data, LocateDataBlock locateDataBlock) {
        byte[] mac = new byte[6];
        // Uses the same bound as the IPv4 field: the tag plus six bytes must fit, so index + 6 <
        // data.length.
        if (index + mac.length >= data.length) {
            locateDataBlock.packetError = true;
            return index;
        }
        int i = 0;
        int j = mac.length;
        index++;
        while (j > 0) {
            mac[i++] = data[index++];
            j--;
        }
        if (!locateDataBlock.packetError) {
            StringBuilder macAddress = new StringBuilder(22);
            for (byte b : mac) {
                if (!macAddress.isEmpty()) {
                    macAddress.append(':');
                }
                // %02x on a Byte formats its unsigned value, so 0xAB prints as "ab" and not as a
                // sign-extended value.
                macAddress.append(String.format("%02x", b));
            }
            locateDataBlock.setMacAddress(macAddress.toString());
        }
        return index;
    }

}
