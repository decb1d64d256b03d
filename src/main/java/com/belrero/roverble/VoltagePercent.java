/*
 * Maps a voltage to a percentage: 200 per volt above 1.0 V, 100 above 1.5 V, 1 below 1.0 V.
 */
package com.belrero.roverble;

public class VoltagePercent {
    public static int voltageToPercent(float voltage) {
        if (voltage > 1.5) {
            return 100;
        } else if (voltage < 1.0) {
            return 1;
        } else {
            // Example: 1.25 V gives 50; exactly 1.0 V gives 0.
            return (int)((voltage - 1.0f) * 200);
        }
    }
}
