/*
 * Lists the kinds of comms interface a device can be reached by, each with a display name, used in
 * printed output, and a short lower-case alternative name.
 */
package commsInterface;

public enum CommsInterfaceType {
    USB("USB", "usb"),
    ETHTCP("Ethernet TCP", "tcp"),
    ETHREST("Ethernet REST", "rest"),
    ETHTELNET("Ethernet Telnet", "telnet"),
    SERIAL("Serial", "serial"),
    CONTROLLER("Controller", "controller"),
    VIRTUAL("Virtual", "virtual");

    private final String text;
    private final String alt1Text;

    CommsInterfaceType(String text, String alt1Text) {
        this.text = text;
        this.alt1Text = alt1Text;
    }

    public String getText() {
        return text;
    }

    public String getAlt1Text() {
        return alt1Text;
    }
}
