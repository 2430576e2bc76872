package Scan;

/**
 * Contains the current scan state of the scanner
 */
public enum DeviceScanState {
    /**
     * Scan not supported in this interface
     */
    NA,
    /**
     * Waiting for main thread to initiate a scan
     */
    PENDING,
    /**
     * Scan in progress
     */
    INPROGRESS,
    /**
     * Scan has completed and waiting for main thread to initiate the next one
     */
    COMPLETE
}
