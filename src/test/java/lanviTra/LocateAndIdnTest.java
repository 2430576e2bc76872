package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LocateAndIdnTest {

    /**
     * Each field is an id byte, then ASCII text ended by CR LF.
     */
    private static void field(ByteArrayOutputStream out, int id, String value) {
        out.write(id);
        out.writeBytes((value + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static DatagramPacket packet(ByteArrayOutputStream out) {
        byte[] bytes = out.toByteArray();
        return new DatagramPacket(bytes, bytes.length);
    }

    @Test
    void fullLocateReplyIsDecoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The six raw bytes after 0x02 come back as the MAC, in lowercase hex joined by colons: 00
        // 04 A3 12 34 56 gives "00:04:a3:12:34:56".
        out.write(0x02);
        out.writeBytes(new byte[]{0x00, 0x04, (byte) 0xA3, 0x12, 0x34, 0x56, '\r', '\n'});
        field(out, 0x04, "qtl-host");
        out.writeBytes(new byte[]{0x05, (byte) 192, (byte) 168, 1, 20, '\r', '\n'});
        field(out, 0x80, "QTL1999-FW");
        field(out, 0x83, "QTL1999-01-001");
        field(out, 0x89, "Stand-in Module");
        // TCP and REST ports are given but no Telnet port, so hasTelnetPort() is false.
        field(out, 0x85, "9760");
        field(out, 0x84, "80");
        field(out, 0x8C, "Drive Fixture");
        // Enclosure serial and position are joined with a hyphen: "QTL1995-01-000001" and "4" give
        // "QTL1995-01-000001-4".
        field(out, 0x86, "QTL1995-01-000001");
        field(out, 0x87, "4");
        // 0x01 is written last, after all fields.
        out.write(0x01);

        LocateDataBlock locate = new LocateDataBlock();
        IDNInfo idn = new IDNInfo();
        FixtureIdnInfo fixture = new FixtureIdnInfo();
        UDPPacketDecoder.decodeLocatePacket(packet(out), locate, idn, fixture);

        assertFalse(locate.packetError);
        assertEquals("00:04:a3:12:34:56", locate.getMacAddress());
        assertEquals("qtl-host", locate.getHostName());
        assertEquals("192.168.1.20", locate.getIpAddr());
        assertEquals("QTL1999-01-001", idn.getSerialNo());
        assertEquals("Stand-in Module", idn.getProdString());
        assertEquals("QTL1999-FW", idn.getFw());
        assertEquals("Drive Fixture", fixture.getName());
        assertEquals("QTL1995-01-000001-4", idn.getEnclosureSerialNo());
        assertTrue(locate.hasTCPPort() && locate.hasRestPort());
        assertFalse(locate.hasTelnetPort());
        assertEquals(9760, idn.getPortAsInt(locate.getTcpPortStr()));
    }

    @Test
    void overlongFieldSetsPacketError() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 45-character field (15 times 3) is too long. It sets packetError instead of throwing.
        field(out, 0x83, "QTL1999-01-001-".repeat(3));
        out.write(0x01);

        LocateDataBlock locate = new LocateDataBlock();
        UDPPacketDecoder.decodeLocatePacket(packet(out), locate, new IDNInfo(), new FixtureIdnInfo());

        assertTrue(locate.packetError);
    }

    @Test
    void idnLinesAreParsedAndADifferingValueIsAConflict() {
        // The lines include the echoed "*idn?", the "[Bootloader]" mark and the ">" prompt; the
        // mark sets bootloader mode to "Yes".
        IDNInfo idn = new IDNInfo(List.of("*idn?", "Family: Torridon", "Name: Drive Control Module", "Part#: QTL1151-03",
                "Processor: QTL1152", "FW: QTL1152-05", "Serial#: QTL1151-03-000123", "Enclosure#: QTL1995-01-000001",
                "Position#: 4", "[Bootloader]", ">"));
        idn.postSetup();
        assertEquals("QTL1152", idn.getProdString());
        assertEquals("QTL1152-05", idn.getFw());
        assertEquals("QTL1995-01-000001-4", idn.getEnclosureSerialNo());
        assertEquals("Yes", idn.getBootloaderMode());

        // Merging adds missing keys and keeps values already present. A differing value from the
        // IDN side is recorded as "key:value"; an equal one (Name) is not.
        Map<String, String> details = new HashMap<>(Map.of("Name", "Drive Control Module", "Family", "Other"));
        List<String> conflicts = new ArrayList<>();
        idn.mergeIdnInfo(details, conflicts);
        assertEquals("QTL1151-03-000123", details.get("Serial#"));
        assertEquals("Other", details.get("Family"));
        assertEquals(List.of("Family:Torridon"), conflicts);
        // No "Alias" line means no entry at all.
        assertNull(details.get("Alias"));
    }
}
