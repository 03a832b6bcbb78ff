// Stand-in for a vendor board's system SDK (a device), not the real one: it keeps the backlight
// state and the external GPIO pins, shared by every instance, so that a run or a test can set a
// pin's level and see the player's trigger.
package android.app.smdt;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmdtManager {

    private static volatile int lcdBackLight = 1;
    private static final Map<Integer, Integer> gpioValues = new ConcurrentHashMap<>();

    public SmdtManager(Context context) {
    }

    /** 1 turns the backlight on, 0 off. */
    public void smdtSetLcdBackLight(int value) {
        lcdBackLight = value;
    }

    /** 0 when the backlight is off. */
    public int smdtGetLcdLightStatus() {
        return lcdBackLight;
    }

    /** The stand-in's pins are inputs, set by setExternalGpioValue. */
    public void smdtSetGpioDirection(int pin, int direction) {
    }

    /** The level of an external pin (0 or 1); a pin that was never set reads 0. */
    public int smdtReadExtrnalGpioValue(int pin) {
        Integer value = gpioValues.get(pin);
        return value == null ? 0 : value;
    }

    /** For runs and tests: sets the level (0 or 1) of the board's external pin. */
    public static void setExternalGpioValue(int pin, int value) {
        gpioValues.put(pin, value);
    }
}
