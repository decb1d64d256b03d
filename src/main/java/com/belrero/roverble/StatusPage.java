/*
 * Builds the status page as six stacked cards: connection, instrument, battery, voltage, GPS and
 * Iridium. The constructor adds them in that order and calls resetBits, so at first only the
 * connection card shows. Each setter fills one card from values passed in by its caller and makes
 * that card visible. Cards stay visible until resetBits hides them again.
 */
package com.belrero.roverble;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DecimalFormat;

class StatusPage
{
    private StatusBit connectionBit;
    private StatusBit instrumentBit;
    private StatusBit gpsBit;
    private BatteryView batteryBit;
    private StatusBit voltageBit;
    private StatusBit iridiumBit;

    /**
     * Static, so the last signal text is shared by every StatusPage and kept between calls; a
     * value that fits no band leaves the previous text in place.
     */
    private static String gpsSignalText = "";
    private static String iridiumSignalText = "";

    private View rootView;

    StatusPage(Activity activity)
    {
        rootView = activity.getLayoutInflater().inflate(R.layout.status_page, null, false);

        LinearLayout mainLayout = rootView.findViewById(R.id.status_main_layout);

        connectionBit = new StatusBit(activity);
        instrumentBit = new StatusBit(activity);
        batteryBit = new BatteryView(activity);
        voltageBit = new StatusBit(activity);
        gpsBit = new StatusBit(activity);
        iridiumBit = new StatusBit(activity);

        mainLayout.addView(connectionBit);
        mainLayout.addView(instrumentBit);
        mainLayout.addView(batteryBit);
        mainLayout.addView(voltageBit);
        mainLayout.addView(gpsBit);
        mainLayout.addView(iridiumBit);

        resetBits();
    }

    void showUpdateNote()
    {
        // Only the details line changes; the connection title stays.
        connectionBit.setDetailsText("Status page updates every 15 seconds.");
    }

    void setVoltage(float voltage)
    {
        // Readings above 35 V are shown as 0.
        if(voltage > 35)
            voltage = 0.0f;

        // Three decimals, so 12.3456 is shown as 12.346.
        DecimalFormat decimalFormat = new DecimalFormat("#0.000");

        voltageBit.setTitleText("Battery: " + decimalFormat.format(voltage) + " V");
        voltageBit.setVisibility(View.VISIBLE);
    }

    void setBattery(float batteryVoltage, float lowestTapVoltage)
    {
        // One decimal place for the pack, tap and cell voltages alike.
        DecimalFormat decimalFormat = new DecimalFormat("#0.0");
        // The pack voltage is divided across 9 cells: 33.3 V gives 3.7 V per cell, which
        // VoltagePercent maps to a percentage.
        float cellVoltage = batteryVoltage / 9;

        int remainingCapacity = VoltagePercent.voltageToPercent(cellVoltage);

        String batteryString = "";
        // Each band excludes its lower edge, so exactly 90% reads Good and exactly 25% reads
        // Depleted.
        if(remainingCapacity > 90)
            batteryString = "Excellent";
        else if(remainingCapacity > 80)
            batteryString = "Good";
        else if(remainingCapacity > 60)
            batteryString = "Fair";
        else if(remainingCapacity > 25)
            batteryString = "Poor";
        else
            batteryString = "Depleted";

        batteryBit.setTitleText("Battery: " + batteryString + ", " + decimalFormat.format(batteryVoltage) + "V");
        batteryBit.setDetailsText(
                "Lowest Tap Voltage: "
                        + decimalFormat.format(lowestTapVoltage)
                        + "V\nCell Voltage: "
                        + decimalFormat.format(cellVoltage)
                        + "V\nRemaining Capacity: "
                        + remainingCapacity
                        + "%");
        batteryBit.setRemainingBattery(remainingCapacity);

        batteryBit.setVisibility(View.VISIBLE);
    }

    void setIridiumSignal(int rssi)
    {
        // Values 0 to 5 each pick a label; any other value keeps the text from the previous call,
        // though the raw rssi is still shown.
        if(rssi == 0)
            iridiumSignalText = "None";
        else if(rssi == 1)
            iridiumSignalText = "Very Weak";
        else if(rssi == 2)
            iridiumSignalText = "Weak";
        else if(rssi == 3)
            iridiumSignalText = "Moderate";
        else if(rssi == 4)
            iridiumSignalText = "Strong";
        else if(rssi == 5)
            iridiumSignalText = "Very Strong";

        // The newline splits the title into two lines, such as "Iridium Signal: Weak" and then
        // "RSSI: 2".
        iridiumBit.setTitleText("Iridium Signal: " + iridiumSignalText + "\nRSSI: " + rssi);
        iridiumBit.setVisibility(View.VISIBLE);
    }

    void setGpsSignal(int gpsSnr, int gpsSatellites, int goodFixes, int badFixes, int totalOnTime)
    {
        // SNR bands: 35 to 39 is Good and 25 to 34 is Poor; a negative SNR keeps the previous
        // text.
        if(gpsSnr == 0)
            gpsSignalText = "None";
        else if(gpsSnr >= 1 && gpsSnr < 25)
            gpsSignalText = "Very Poor";
        else if(gpsSnr >= 25 && gpsSnr < 35)
            gpsSignalText = "Poor";
        else if(gpsSnr >= 35 && gpsSnr < 40)
            gpsSignalText = "Good";
        else if(gpsSnr >= 40)
            gpsSignalText = "Excellent";

        gpsBit.setTitleText("GPS Signal: " + gpsSignalText + "\nSNR: " + gpsSnr);
        gpsBit.setDetailsText("Number of Satellites: " + gpsSatellites +
                "\nNumber of Good Fixes: " + goodFixes +
                "\nNumber of Bad Fixes: " + badFixes +
            "\nTotal On-time: " + totalOnTime + "s");

        gpsBit.setVisibility(View.VISIBLE);
    }

    void setConnection(String bitTitle, String bitDetails)
    {
        connectionBit.setTitleText(bitTitle);
        connectionBit.setDetailsText(bitDetails);
    }

    void setInstrument(String instrumentType, String firmwareVersion, String hardwareVersion, String serialNumber, String imei)
    {
        // An empty imei shows as Unknown, but the Apollo_NMEA type replaces it with N/A either
        // way.
        String deviceId = (imei.equals("")) ? "Unknown" : imei;

        if(instrumentType.equals("Apollo_NMEA"))
            deviceId = "N/A";

        // The renames happen before the AIS_1 check, which only decides whether the id is labelled
        // MMSI or IMEI.
        if(instrumentType.equals("Rover_NT"))
            instrumentType = "OSKER";

        if(instrumentType.equals("RoverWGMS"))
            instrumentType = "Resilient";

        if(instrumentType.equals("AIS_1"))
            instrumentBit.setTitleText("Instrument Type: " + instrumentType + "\nMMSI: " + deviceId);
        else
            instrumentBit.setTitleText("Instrument Type: " + instrumentType + "\nIMEI: " + deviceId);

        instrumentBit.setDetailsText("Serial Number: " + serialNumber + "\nFirmware Version: " + firmwareVersion + "\nHardware Version: " + hardwareVersion);
        instrumentBit.setVisibility(View.VISIBLE);
    }

    void resetBits()
    {
        // Restores the disconnected text and hides every card except connection until its setter
        // is called again.
        setConnection("Bluetooth: Disconnected", "Preparing system for connection...");

        connectionBit.setVisibility(View.VISIBLE);
        instrumentBit.setVisibility(View.GONE);
        batteryBit.setVisibility(View.GONE);
        voltageBit.setVisibility(View.GONE);
        gpsBit.setVisibility(View.GONE);
        iridiumBit.setVisibility(View.GONE);
    }

    View getRootView() {
        return rootView;
    }
}
