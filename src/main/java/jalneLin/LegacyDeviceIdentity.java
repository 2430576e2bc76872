/*
 * Plain record of one device's part, firmware and CPLD numbers, name and family.
 */
package jalneLin;

public class LegacyDeviceIdentity {
    public String PartNumber;
    public String FirmwareNumber;
    public String DeviceName;
    public String Family;
    public String CpldNumber;        
}
