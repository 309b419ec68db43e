/*
 * Replacement for the Physicaloid library's board list: the boards that the app offers.
 */
package com.physicaloid.lib;

public enum Boards {
    ARDUINO_UNO("Arduino Uno"),
    ARDUINO_DUEMILANOVE_328("Arduino Duemilanove ATmega328"),
    ARDUINO_PRO_5V_328("Arduino Pro 5V ATmega328"),
    ARDUINO_PRO_33V_328("Arduino Pro 3.3V ATmega328"),
    POCKETDUINO("PocketDuino");

    /** the name that the board dialog lists */
    public final String text;

    Boards(String text) {
        this.text = text;
    }
}
