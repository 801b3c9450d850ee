// Stand-in for the Nokia UI API's DeviceControl (the phone's vibrator, a device): a plain
// stand-in with the called member only; it makes the phone do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
