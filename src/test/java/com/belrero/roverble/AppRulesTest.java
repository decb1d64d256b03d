/*
 * Robolectric tests of the rules the app's jobs depend on. Most tests launch the app against the
 * scripted instrument, push raw bytes in as tx notifications, and judge the result by the host
 * screen or by what the instrument received. The last test needs no link and calls StatusPage
 * directly on a bare activity.
 */
package com.belrero.roverble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrero.roverble.stubs.Instrument;
import com.belrero.roverble.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The rules of the app's parts that the jobs rest on: line parsing, packets and status cards. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest
{
    private Instrument instrument;
    private Launcher host;

    /**
     * Settings come as key, value pairs applied over the properties file before launch, so
     * start("radio.version", "7") launches with that one change; an odd count runs past the array.
     */
    private String start(String... settings) throws Exception
    {
        instrument = new Instrument(Instrument.load("stubs/instrument.properties"));
        for (int i = 0; i < settings.length; i += 2)
            instrument.set(settings[i], settings[i + 1]);
        host = Launcher.start(instrument, instrument.get("address"), "Rover One");
        host.idle(1);
        return host.screen();
    }

    private void send(String text)
    {
        // With a busy time of 0 the text goes out straight away, cut into notifications of at most
        // 19 bytes.
        instrument.send(text.getBytes(StandardCharsets.US_ASCII), 0);
    }

    @Test
    public void linesSplitAcrossNotificationsAndMalformedLines() throws Exception
    {
        start();
        // "VB" and "at=11.5" arrive apart and must join into VBat=11.5, which is the 11.500 V
        // asserted below.
        send("VB");
        send("at=11.5\r\n");
        send("Xmi v1.2-3. 2024-01-01 Hw:1 SN=9\r\n");
        // Unlike the instrument's own reply, this line has no RSSI field, and the screen keeps SNR
        // 38 from the connect-time reply rather than 5; likewise the Batt line without VbNow adds
        // no capacity card, and VBat=9.5mv leaves 11.5 in place.
        send("V=1, T=2, SNR=5, nSats=1, GPS:1/1/1, Ird:1/1/1\r\n");
        send("Batt: Tap=12.6 TxMin=11.9\r\n");
        send("VBat=9.5mv\n");
        host.act("wait 1");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Battery: 11.500 V"));
        assertTrue(screen, screen.contains("Instrument Type: Rover"));
        assertTrue(screen, screen.contains("SNR: 38"));
        assertFalse(screen, screen.contains("Remaining Capacity"));
        host.act("tap Terminal");
        assertTrue(host.screen().contains("| VBat=11.5\n| Xmi v1.2-3."));
    }

    @Test
    public void replySplitAcrossNotificationsIsCheckedWhole() throws Exception
    {
        start("radio.version", "7");
        host.act("tap FWUpdate");
        host.act("tap Check Firmware");
        host.act("tap Update");
        // The two notifications together make one reply, FE 0C 01 00 00 01; flags 1 is sequence 0
        // with an ack, but the low byte of 0xFE + 12 + 1 is 11, not 1, so the error shows only if
        // both halves are checked as one.
        instrument.send(new byte[] {(byte) 0xFE, 12, 1}, 0);
        instrument.send(new byte[] {0, 0, 1}, 0);
        host.act("wait 1");
        assertTrue(host.screen().contains("Error Occurred."));
    }

    @Test
    public void longCommandsGoOutIn19BytePackets() throws Exception
    {
        start();
        String text = "btname ROVER-0123456789-ABCDEFGHIJ-abcdefghij";
        host.act(text);
        // The instrument records a line only once a '\r' ends it in its buffer, so this equality
        // shows that all 46 characters came through whole and in order, however they were split.
        assertEquals("$" + text, instrument.received.get(instrument.received.size() - 1));
    }

    private static String title(StatusPage page, int card)
    {
        // Cards are children of status_main_layout in order: as the asserts below read them, 2 is
        // the battery band, 3 the voltage, 4 GPS and 5 Iridium.
        ViewGroup cards = page.getRootView().findViewById(R.id.status_main_layout);
        return ((TextView) cards.getChildAt(card).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void statusCardBands()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatusPage page = new StatusPage(activity);
        float[] volts = {14f, 13f, 12.2f, 11f, 8f};
        String[] battery = {"Excellent", "Good", "Fair", "Poor", "Depleted"};
        for (int i = 0; i < volts.length; i++) {
            page.setBattery(volts[i], 0);
            assertTrue(title(page, 2), title(page, 2).startsWith("Battery: " + battery[i] + ","));
        }

        // Values sit at the band edges: SNR 24 is still Very Poor and 25 is already Poor.
        int[] snr = {0, 24, 25, 35, 40};
        String[] gps = {"None", "Very Poor", "Poor", "Good", "Excellent"};
        for (int i = 0; i < snr.length; i++) {
            page.setGpsSignal(snr[i], 0, 0, 0, 0);
            assertEquals("GPS Signal: " + gps[i] + "\nSNR: " + snr[i], title(page, 4));
        }

        String[] iridium = {"None", "Very Weak", "Weak", "Moderate", "Strong", "Very Strong"};
        for (int rssi = 0; rssi < iridium.length; rssi++) {
            page.setIridiumSignal(rssi);
            assertEquals("Iridium Signal: " + iridium[rssi] + "\nRSSI: " + rssi, title(page, 5));
        }
        // An RSSI above 5 stays in the top band.
        page.setIridiumSignal(9);
        assertEquals("Iridium Signal: Very Strong\nRSSI: 9", title(page, 5));

        // A 40 V reading shows as 0.000 V.
        page.setVoltage(40f);
        assertEquals("Battery: 0.000 V", title(page, 3));
    }
}
