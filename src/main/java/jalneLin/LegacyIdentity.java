/*
 * Maps a part, firmware or CPLD number string to a fixed table of device identities, which is
 * built lazily on the first lookup. Each lookup cuts the input at its first '-' and walks the
 * table in order. It returns the first entry whose number equals the input ignoring case or
 * contains it as a lowercase substring. It returns null when nothing matches or the input is null
 * or empty. Because matching is by containment and the first hit wins, table order decides the
 * result for partial or shared numbers.
 */
package jalneLin;

import java.util.ArrayList;
import java.util.List;

public class LegacyIdentity {   
    /**
     * Null until SetupDevices runs; each lookup checks it so the table is built once, on first
     * use.
     */
    private static List<LegacyDeviceIdentity> mDevices = null; 
    
    public static LegacyDeviceIdentity IdentifyFromDevicePartNumber(String DeviceNumber){
        // Setup runs before the input check, so a first call with null still builds the table.
        if(mDevices == null) SetupDevices();
        if(DeviceNumber == null || DeviceNumber.isEmpty()) return null;
        
        // Example: "QTL1011-05" becomes "QTL1011" and exactly matches the PartNumber of the first
        // table entry.
        int Pos = DeviceNumber.indexOf('-');
        if(Pos != -1) DeviceNumber = DeviceNumber.substring(0, Pos); //remove version number
        
        for (LegacyDeviceIdentity Device : mDevices) {
            // A partial number also matches: "QTL10" is contained in "QTL1011", so the first entry
            // is returned even though later entries also contain it.
            if(Device.PartNumber.equalsIgnoreCase(DeviceNumber) ||
               Device.PartNumber.toLowerCase().contains(DeviceNumber.toLowerCase())) { return Device; }            
        }
        return null;        
    }
    
    /**
     * Same trimming and matching as the part-number lookup, but against FirmwareNumber, which
     * every table entry sets.
     */
    public static LegacyDeviceIdentity IdentifyFromDeviceFwNumber(String FwNumber){
        if(mDevices == null) SetupDevices();
        if(FwNumber == null || FwNumber.isEmpty()) return null;
        
        int Pos = FwNumber.indexOf('-'); 
        if(Pos != -1) FwNumber = FwNumber.substring(0, Pos); //remove version number
        
        // The contains test runs on lowercase copies of both strings, so "qtl1016" and "QTL1016"
        // match alike.
        for (LegacyDeviceIdentity Device : mDevices) {            
            if(Device.FirmwareNumber.equalsIgnoreCase(FwNumber) ||
               Device.FirmwareNumber.toLowerCase().contains(FwNumber.toLowerCase())) { return Device; }            
        }
        return null;        
    }
    
    /**
     * Protected, unlike the other two lookups. Several entries share a CPLD number, so a shared
     * value resolves to the earliest of them: "QTL1017" returns the first entry and "QTL1395" the
     * entry with part number QTL1390.
     */
    protected static LegacyDeviceIdentity IdentifyFromDeviceCpldNumber(String CpldNumber){
        if(mDevices == null) SetupDevices();
        if(CpldNumber == null || CpldNumber.isEmpty()) return null;

        int Pos = CpldNumber.indexOf('-'); 
        if(Pos != -1) CpldNumber = CpldNumber.substring(0, Pos); //remove version number
        
        for (LegacyDeviceIdentity Device : mDevices) {            
            // Some modules have no CPLD number
            if(Device.CpldNumber != null &&
               (Device.CpldNumber.equalsIgnoreCase(CpldNumber) ||
               Device.CpldNumber.toLowerCase().contains(CpldNumber.toLowerCase()))) { return Device; }            
        }
        return null;        
    }
    
    /**
     * Fills the table with 21 entries, all with the same Family; insertion order is the search
     * order used by every lookup.
     */
    private static void SetupDevices(){
        mDevices = new ArrayList<>();
               
        // One variable is reused, but each entry gets a new object before it is filled and added.
        LegacyDeviceIdentity NewDevice;
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "3.5\" SAS Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1016";
        NewDevice.PartNumber = "QTL1011";
        NewDevice.CpldNumber = "QTL1017";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
        
        // Shares CpldNumber "QTL1017" with the entry above, so the CPLD lookup always stops
        // earlier and never returns this entry.
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "3.5\" SATA Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1152";
        NewDevice.PartNumber = "QTL1151";
        NewDevice.CpldNumber = "QTL1017";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
                        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "2.5\" SAS Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1065";
        NewDevice.PartNumber = "QTL1059";
        NewDevice.CpldNumber = "QTL1017";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "SBB 2.0 Canister Control Module";
        NewDevice.FirmwareNumber = "QTL1078";
        NewDevice.PartNumber = "QTL1069";
        NewDevice.CpldNumber = "QTL1077";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);

        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "USB 3.0 Cable Pull Module";
        NewDevice.FirmwareNumber = "QTL1315";
        NewDevice.PartNumber = "QTL1309";
        NewDevice.CpldNumber = "QTL1314";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);

        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "Mini SAS Cable Pull Module";
        NewDevice.FirmwareNumber = "QTL1259";
        NewDevice.PartNumber = "QTL1253";
        NewDevice.CpldNumber = "QTL1258";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "Ethernet Cable Pull Module";
        NewDevice.FirmwareNumber = "QTL1277";
        NewDevice.PartNumber = "QTL1271";
        NewDevice.CpldNumber = "QTL1276";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "2.5\" SAS/SATA HS Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1183";
        NewDevice.PartNumber = "QTL1177";
        NewDevice.CpldNumber = "QTL1182";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
        
        // CpldNumber is left null here, so the CPLD lookup skips this entry through its null
        // check.
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "2.5\" Lite Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1220";
        NewDevice.PartNumber = "QTL1215";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);        

        // Also has no CpldNumber, so only the part and firmware lookups can find it.
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "2.5\" HS Lite Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1306";
        NewDevice.PartNumber = "QTL1301";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);        
              
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "28 Port Array Controller";
        NewDevice.FirmwareNumber = "QTL1092";
        NewDevice.PartNumber = "QTL1079";
        NewDevice.CpldNumber = "QTL1093";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "8 Port SATA MUX";
        NewDevice.FirmwareNumber = "QTL1394";
        NewDevice.PartNumber = "QTL1390";
        NewDevice.CpldNumber = "QTL1395";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);              

        // Its CpldNumber repeats the entry above, so a CPLD lookup stops at that earlier entry
        // instead.
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "8 Port SATA PoE MUX";
        NewDevice.FirmwareNumber = "QTL1540";
        NewDevice.PartNumber = "QTL1475";
        NewDevice.CpldNumber = "QTL1395";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);              

        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "8 Port USB MUX";
        NewDevice.FirmwareNumber = "QTL1447";
        NewDevice.PartNumber = "QTL1443";
        NewDevice.CpldNumber = "QTL1448";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);  
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "8 Port PCIe MUX";
        NewDevice.FirmwareNumber = "QTL1453";
        NewDevice.PartNumber = "QTL1449";
        NewDevice.CpldNumber = "QTL1454";
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice); 
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "2.5\" SATA Keyed HS Drive Control Module";
        NewDevice.FirmwareNumber = "QTL1492"; 
        NewDevice.PartNumber = "QTL1490";
        NewDevice.CpldNumber = "QTL1095"; 
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);           
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "4 Port Array Controller";
        NewDevice.FirmwareNumber = "QTL1466"; 
        NewDevice.PartNumber = "QTL1461";
        NewDevice.CpldNumber = "QTL1467"; 
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);          
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "Mini SAS HD Cable Break Module";
        NewDevice.FirmwareNumber = "QTL1528"; 
        NewDevice.PartNumber = "QTL1521";
        NewDevice.CpldNumber = "QTL1529"; 
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);   
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "Display Port MUX Module";
        NewDevice.FirmwareNumber = "QTL1534"; 
        NewDevice.PartNumber = "QTL1530";
        NewDevice.CpldNumber = "QTL1535"; 
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);  
        
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "Programmable Power Module";
        NewDevice.FirmwareNumber = "QTL1459"; 
        NewDevice.PartNumber = "QTL1455";
        NewDevice.CpldNumber = "QTL1460"; 
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);    
        
        // Last entry, so a partial number that also fits any earlier entry never resolves here.
        NewDevice = new LegacyDeviceIdentity();
        NewDevice.DeviceName = "Mini SAS HD Switch";
        NewDevice.FirmwareNumber = "QTL1568"; 
        NewDevice.PartNumber = "QTL1564";
        NewDevice.CpldNumber = "QTL1569"; 
        NewDevice.Family = "Torridon System";
        mDevices.add(NewDevice);               
    }
}
