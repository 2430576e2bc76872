/*
 * Maps named error conditions to single-byte codes. The codes are grouped by their high hex digit,
 * from 0x00 up to 0x80. Each constant carries its code, which getErrorByteVal returns. getByString
 * looks up a constant by its exact name.
 */
package Elsano;

public enum QErrorMessages {
	/**
	 * The only code in the 0x00 range with no error attached; the codes 0x01 to 0x08 follow it.
	 */
	ERROR_TYPE_NONE ((byte)0),
    
    ERROR_TYPE_INVALID_MODULE_FORMAT					((byte)1),
    ERROR_TYPE_DEVICE_NOT_FOUND							((byte)2),
    ERROR_TYPE_UNABLE_TO_FIND_FILE						((byte)3),
    ERROR_TYPE_MODULE_NOT_IN_BOOTMODE					((byte)4),
    ERROR_TYPE_SCAN_TIMEOUT_PARSE						((byte)5),
    ERROR_TYPE_INVALID_FW_FILE							((byte)6),
    ERROR_TYPE_MODULE_IN_BOOTMODE						((byte)7),
    ERROR_TYPE_INVALID_OR_CORRUPT_QFW_FILE				((byte)8),
    
    
    /**
     * Codes 0x09 to 0x10 are not assigned; this group starts at 0x11.
     */
    ERROR_TYPE_BAD_COMMAND      ((byte)0x11),
    ERROR_TYPE_EXTRA_ARG        ((byte)0x12),
    ERROR_TYPE_MISSING_ARG      ((byte)0x13),
    ERROR_TYPE_HEX_ARG          ((byte)0x14),
    ERROR_TYPE_BAD_ARG          ((byte)0x15),
    ERROR_TYPE_NUMERIC_RANGE    ((byte)0x16),
    ERROR_TYPE_NAMED_OBJECT     ((byte)0x17),
    ERROR_TYPE_CMD_LENGTH       ((byte)0x18),
    ERROR_TYPE_CMD_OVERFLOW     ((byte)0x19),
    ERROR_TYPE_BAD_ADDRESS      ((byte)0x1A),
    ERROR_TYPE_GROUP_NOT_SUPPORTED  ((byte)0x1B),
    
    ERROR_TYPE_HARDWARE         ((byte)0x20),
    ERROR_TYPE_HW_NOTPRESENT    ((byte)0x21),
    ERROR_TYPE_MEAS_NOTAVAILABLE_Q((byte)0x22),
    ERROR_TYPE_WRITE_VERIFY     ((byte)0x23),
    ERROR_TYPE_NO_RESPONSE      ((byte)0x24),
    ERROR_TYPE_PORT_NOT_MAPPED  ((byte)0x25),
    ERROR_TYPE_PORT_NOT_ATTACHED((byte)0x26),
    ERROR_TYPE_PORT_NOT_POWERED ((byte)0x27),
    ERROR_TYPE_COMMS_LOCKED_USB   ((byte)0x28),
    ERROR_TYPE_COMMS_LOCKED_USART ((byte)0x29),
    ERROR_TYPE_COMMS_LOCKED_TELNET ((byte)0x2A),
    ERROR_TYPE_CMD_NOT_SUPPORTED ((byte)0x2B),
    ERROR_TYPE_MEAS_NOTAVAILABLE_NQ  ((byte)0x2C),
    ERROR_TYPE_GRANULARITY   ((byte)0x2D),
    ERROR_TYPE_INTERNAL_VERIFY ((byte)0x2E),
    ERROR_TYPE_REQUIRES_RESET	((byte)0x2F),
    
    ERROR_TYPE_SOFTWARE         ((byte)0x30),
    ERROR_TYPE_SW_BOOT_VERSION  ((byte)0x31),
    ERROR_TYPE_UNKNOWN_SETTING  ((byte)0x32),
    ERROR_TYPE_ROM_ALREADY_WRITTEN  ((byte)0x33),
    ERROR_TYPE_SIGNAL_NOT_SUPPORT_SETTING ((byte)0x34),
    
    ERROR_TYPE_ACTION           ((byte)0x40),
    ERROR_TYPE_ACTION_CHANGE    ((byte)0x41),
    ERROR_TYPE_NO_MEMORY_CARD   ((byte)0x42),
    ERROR_TYPE_MEMORY_ACCESS_FAIL((byte)0x43),
    ERROR_TYPE_MEMORY_FULL      ((byte)0x44),
    ERROR_TYPE_INTERNAL_TIMEOUT ((byte)0x45),
    ERROR_TYPE_SELF_TEST_FAIL	((byte)0x46),
    
    ERROR_TYPE_USER_INVALID     ((byte)0x50),
    ERROR_TYPE_USER_PERMISSION  ((byte)0x51),
    ERROR_TYPE_USER_NOT_SET     ((byte)0x52),
    ERROR_TYPE_USER_ID_MISSING  ((byte)0x53),
    ERROR_TYPE_USER_ACCESS_OFF  ((byte)0x54),

    ERROR_TYPE_OUTPUT_DISABLED  ((byte)0x60),
    ERROR_TYPE_BUSY             ((byte)0x61),
    ERROR_TYPE_MODE_BLOCKED_FIXTURE ((byte)0x62),
    
    ERROR_TYPE_INVALID_UPDATE_HEADER  		((byte)0x70),
    ERROR_TYPE_SELECTED_FILE_INVALID_FOR_FPGA  		((byte)0x71),
    ERROR_TYPE_DIFFERENT_MODULE_CHIP_TYPES  ((byte)0x72),    
    ERROR_TYPE_INCOMPATIBLE_FPGA  	((byte)0x73),
    ERROR_TYPE_FPGA_READ_FAIL  		((byte)0x74),
    ERROR_TYPE_FW_INVALID_FOR_MODULETYPE  ((byte)0x75),
    ERROR_TYPE_ENTER_RUNMODE_FAIL  ((byte)0x76),
    ERROR_TYPE_NOT_QFW_FILE  ((byte)0x77),
    
    /**
     * Cast to byte, 0x80 becomes -128, so a signed comparison puts this code below every other
     * one.
     */
    ERROR_TYPE_FAILED_TO_PARSE_MEMSTARTPOINT ((byte)0x80)
    ;
    
	/**
	 * Boxed: each (byte) literal is autoboxed to Byte when the constant is built.
	 */
	private final Byte errorByte;
	
	QErrorMessages(Byte errorByte) {
        this.errorByte = errorByte;
    }
	
    /**
     * Autoboxing goes through Byte.valueOf, which caches every byte value, so two equal codes are
     * the same object.
     */
    public Byte getErrorByteVal() {
        return errorByte;
    }
    
    /**
     * The lookup does not depend on the constant this is called on. For example,
     * ERROR_TYPE_NONE.getErrorStringVal("ERROR_TYPE_BUSY") returns "ERROR_TYPE_BUSY".
     */
    public String getErrorStringVal(String value) {
		return getByString(value);
	}

    /**
     * The match is case-sensitive against enum names. toString is not overridden, so a match
     * returns the input text unchanged. Unknown text returns null, and so does null text, because
     * equals(null) is false.
     */
    public static String getByString(String text) {
        for (QErrorMessages e : values()) {
            if (e.name().equals(text)) return e.toString();
        }
        return null;
    }

	
	
}
