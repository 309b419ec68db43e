/*
 * Replacement for the Physicaloid library's upload errors: those that the replacement
 * Physicaloid.upload reports.
 */
package com.physicaloid.lib.programmer.avr;

/**
 * Only two values, while Physicaloid defines more.
 */
public enum UploadErrors {
    /** no board is plugged in */
    OPEN_DEVICE,
    /** a line of the hex file is not a valid Intel HEX record, or the end record is missing */
    HEX_FILE
}
