/**
 * Declares the qcinterface module, its dependencies and its exported packages. Three of those
 * packages are also opened for reflection.
 */
module qcinterface {
    requires java.base;
    requires java.logging;

    requires jakarta.xml.bind;
    requires com.fazecast.jSerialComm;
    requires javax.jmdns;
    requires org.slf4j;
    requires net.codecrete.usb;
    requires com.google.gson;
    requires qcommon;

    exports commandBase;
    exports commsInterface;
    exports lanviTra;
    exports lanviTra.sockets;
    exports zalbeLix;
    exports jalneLin;
    exports device;
    exports Elsano;
    exports Scan;

    // opens gives runtime reflective access to every member, beyond what exports gives.
    opens commsInterface;
    opens zalbeLix;
    opens jalneLin;
}
