/*
 * Replacement for the Physicaloid library's read listener (see com.physicaloid.lib.Physicaloid).
 */
package com.physicaloid.lib.usb.driver.uart;

public interface ReadLisener {
    /** size bytes have arrived and can be read. */
    void onRead(int size);
}
