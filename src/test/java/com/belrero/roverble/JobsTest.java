/*
 * Runs each of the app's jobs end to end under Robolectric. A Launcher starts the app against a
 * scripted Instrument, and host.act feeds it taps, picks, typed lines and waits. Each test then
 * checks the screen text and the lines and packets the instrument recorded. Settings changed
 * before start decide what the instrument answers, such as its model, power state, services or
 * radio version.
 */
package com.belrero.roverble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belrero.roverble.stubs.Instrument;
import com.belrero.roverble.stubs.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** One test a job of the app, driven as the README's run command drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    private Instrument instrument;
    private Launcher host;

    @Before
    public void setUp() throws Exception
    {
        // Loaded anew for each test, so settings changed in one test do not carry into the next.
        instrument = new Instrument(Instrument.load("stubs/instrument.properties"));
    }

    private String start()
    {
        return start(instrument.get("address"));
    }

    private String start(String address)
    {
        // The app is given the device name "Rover One", which job1 expects on the connected
        // screen.
        host = Launcher.start(instrument, address, "Rover One");
        host.idle(1);
        return host.screen();
    }

    /**
     * Returns the screen as it stands after host.act has run the line.
     */
    private String act(String line)
    {
        host.act(line);
        return host.screen();
    }

    /**
     * Goes from connecting to the firmware check and returns the FWUpdate page after Check
     * Firmware, the state jobs 7 and 8 start from.
     */
    private String checkFirmware()
    {
        start();
        act("tap FWUpdate");
        return act("tap Check Firmware");
    }

    /**
     * Returns the slice [from, to) of a raw resource; for example, 256 to 856 gives the 600 image
     * bytes that job 8 expects the instrument to hold.
     */
    private static byte[] raw(int id, int from, int to) throws Exception
    {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return Arrays.copyOfRange(in.readAllBytes(), from, to);
        }
    }

    @Test
    public void job1_startsAndConnects()
    {
        host = Launcher.start(instrument, instrument.get("address"), "Rover One");
        // Read before any idle, so it catches the app while the link is still coming up.
        String connecting = host.screen();
        assertTrue(connecting, connecting.contains("Bluetooth: Connecting..."));
        assertTrue(connecting, connecting.contains("(refresh spinning)"));

        host.idle(1);
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("BLUETOOTH: CONNECTED\nRoverBLE v1.0\n"));
        assertTrue(screen, screen.contains("Rover One"));
        assertFalse(screen, screen.contains("(refresh spinning)"));
        // containsAll checks that all three queries went out, in any order.
        assertTrue(instrument.received.containsAll(Arrays.asList("$diag 1", "$sysInf", "$ver")));
    }

    @Test
    public void job2_deviceWithoutAServiceIsInvalid()
    {
        // Every name except ctrl is listed, so the serial service lacks its CTRL characteristic.
        instrument.set("services", "serial tx rx oad oadid oadblock");
        assertTrue(start().contains("Toast: Invalid Device Serial CTRL Characteristic Missing"));
    }

    @Test
    public void job2_gattErrorIsAConnectionError()
    {
        // No service is offered: splitting the empty string gives one empty name, which matches
        // nothing.
        instrument.set("services", "");
        String screen = start();
        assertTrue(screen, screen.contains("Toast: Connection Error Could not find BLE Services"));
        assertTrue(screen, screen.contains("Bluetooth: Disconnected"));
    }

    @Test
    public void job2_droppedLinkReconnects()
    {
        start();
        // restart posts a disconnect; half a second later the screen must show the reconnect and
        // no longer show the instrument's details.
        instrument.restart();
        host.idle(0.5);
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("BLUETOOTH: CONNECTING...\n"));
        assertTrue(screen, screen.contains("Bluetooth: Connecting..."));
        assertFalse(screen, screen.contains("Instrument Type"));
        // The test takes no action here; within three seconds the app must be back with the
        // instrument's details.
        screen = act("wait 3");
        assertTrue(screen, screen.contains("Rover One"));
        assertTrue(screen, screen.contains("Instrument Type: Rover"));
        assertTrue(instrument.connected);
    }

    @Test
    public void job2_unknownAddressCannotConnect()
    {
        // No instrument is attached at this address, so the adapter finds no device for it.
        String screen = start("AA:BB:CC:DD:EE:FF");
        assertTrue(screen, screen.contains("Toast: Unable to connect. Device may be out of range."));
    }

    @Test
    public void job3_statusPageFillsFromTheDevice()
    {
        start();
        // Fifteen seconds lets the app's repeated queries run, $batt among them; the VBat line is
        // then pushed by hand.
        host.idle(15);
        instrument.send("VBat=12.210\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        String screen = act("wait 1");
        // Each string must appear whole; where two fields share one card, a newline joins them.
        for (String shown : new String[] {"Instrument Type: Rover\nIMEI: 300234063904190",
                "Serial Number: RV01234\nFirmware Version: 1.27-7000\nHardware Version: 2.1-0",
                "Battery: Fair, 12.2V", "Remaining Capacity: 71%", "71%", "Battery: 12.210 V",
                "GPS Signal: Good\nSNR: 38", "Number of Satellites: 9", "Iridium Signal: Strong\nRSSI: 4"})
            assertTrue(shown + " in " + screen, screen.contains(shown));
        assertTrue(instrument.received.contains("$batt"));

        screen = act("tap FWUpdate");
        assertTrue(screen, screen.contains("Instrument Type: Rover\nInstrument Firmware Version: 1.27-7000"));
        assertTrue(screen, screen.contains("$btname NAME"));
    }

    @Test
    public void job3_renamedModelsAndVoltageQuery()
    {
        // Rover_NT is shown as OSKER, and the voltage comes from the $rv query, which the
        // instrument answers from its vbat setting.
        instrument.set("model", "Rover_NT");
        start();
        String screen = act("wait 15");
        assertTrue(screen, screen.contains("Instrument Type: OSKER"));
        assertTrue(screen, screen.contains("Battery: 12.210 V"));
        assertTrue(instrument.received.contains("$rv"));
    }

    @Test
    public void job4_poweredOffInstrument()
    {
        // While powered is off, the instrument answers every command except $ResetNow with "System
        // is shutdown".
        instrument.set("powered", "off");
        String screen = start();
        assertTrue(screen, screen.contains("Instrument has connected, but is powered off."));
        // Counts the $sysInf queries sent so far; the count must not grow over the next 31
        // seconds.
        int asked = Collections.frequency(instrument.received, "$sysInf");
        screen = act("tap Configuration");
        // Only the Update button remains on the configuration page.
        assertTrue(screen, screen.endsWith("== Configuration ==\n[ Update ]\n"));
        act("wait 31");
        assertEquals(asked, Collections.frequency(instrument.received, "$sysInf"));
    }

    @Test
    public void job5_configurationTimers()
    {
        start();
        act("tap Configuration");
        String screen = act("tap Update");
        // Update asks with a bare $timer, and the instrument answers with SBD and GPS lines of
        // three values each.
        assertTrue(instrument.received.contains("$timer"));
        assertTrue(screen, screen.contains("Basic Mode"));
        assertTrue(screen, screen.contains("[10 Minutes v]\nStart-up Reporting Interval"));
        assertTrue(screen, screen.contains("[30 Minutes v]\nAlarm Reporting Interval"));
        assertTrue(screen, screen.contains("[1 Hour v]"));

        // A pick in the first list becomes slot 0 of the SBD timer, sent as 5m.
        screen = act("pick 1 5 Minutes");
        assertTrue(instrument.received.contains("$timer SBD 0 5m"));
        assertTrue(screen, screen.contains("[5 Minutes v]"));

        // Once the timers have been updated a few times, basic mode makes GPS follow the pick.
        assertTrue(instrument.received.contains("$timer GPS 0 5m"));
        screen = act("tap Advanced");
        assertTrue(screen, screen.contains("Advanced Mode"));
        assertTrue(screen, screen.contains("Iridium\n[5 Minutes v]\nGPS\n[5 Minutes v]"));
        assertTrue(screen, screen.contains("GPS\n[3 Hours v]"));
        // In advanced mode the second list is GPS slot 0; the instrument replaces only that slot,
        // leaving "20s 30m 3h".
        act("pick 2 20 Seconds");
        assertTrue(instrument.received.contains("$timer GPS 0 20s"));
        assertEquals("20s 30m 3h", instrument.get("timer.gps"));
    }

    @Test
    public void job5_unlistedTimerIsNotOverwritten()
    {
        start();
        act("tap Configuration");
        act("tap Update");
        // The value is changed outside the app; the bare timer command makes the instrument report
        // it, and the app must not write its own value over 7m.
        instrument.set("timer.sbd", "7m 30m 1h");
        act("timer");
        act("wait 1");
        assertEquals("7m 30m 1h", instrument.get("timer.sbd"));
    }

    @Test
    public void job5_compactModelHidesItsRows()
    {
        // For OnyxTracker, only the alarm row of these three remains.
        instrument.set("model", "OnyxTracker");
        start();
        act("tap Configuration");
        String screen = act("tap Update");
        assertFalse(screen, screen.contains("Normal Reporting Interval"));
        assertFalse(screen, screen.contains("Start-up Reporting Interval"));
        assertTrue(screen, screen.contains("Alarm Reporting Interval"));
    }

    @Test
    public void job6_terminal() throws Exception
    {
        start();
        act("tap Terminal");
        // A typed line goes out with a leading $; the reply appears prefixed with "| ", and the
        // typed text stays in the field above Send.
        String screen = act("sysInf");
        assertEquals("$sysInf", instrument.received.get(instrument.received.size() - 1));
        assertTrue(screen, screen.endsWith("| V=3527, T=22c, SNR=38, nSats=9, GPS:12/11/1, Ird:5/5/0, RSSI=4\nsysInf\n[ Send ]\n"));
        // Save is absent before the diag command and present after it.
        assertFalse(screen, screen.contains("[ Save ]"));

        screen = act("tap Diag 1");
        assertTrue(screen, screen.contains("[ Auto-scroll ]\n[ Save ]"));
        screen = act("tap Save");
        assertTrue(screen, screen.contains("Toast: Saving "));

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] saved = new File[0];
        // The file can appear after the tap returns, so the folder is polled up to 100 times, 50
        // ms apart (about five seconds), before saved[0] is read.
        for (int i = 0; i < 100 && saved.length == 0; i++) {
            Thread.sleep(50);
            saved = downloads.listFiles((dir, name) -> name.endsWith("-console-log.txt"));
        }
        String log = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        // The log ends each line with \r\n, from the Diag 1 reply through to the last sysInf line.
        assertTrue(log, log.startsWith("Diag 1\r\n"));
        assertTrue(log, log.endsWith("V=3527, T=22c, SNR=38, nSats=9, GPS:12/11/1, Ird:5/5/0, RSSI=4\r\n"));
    }

    @Test
    public void job7_radioFirmwareUpdate() throws Exception
    {
        String screen = checkFirmware();
        assertTrue(screen, screen.contains("Update Available\nPress \"Update\" to update the bluetooth radio."));
        screen = act("tap Update");
        assertTrue(screen, screen.contains("Updating\n"));
        // Progress counts the bytes the instrument has taken so far against the 256-byte image.
        assertTrue(screen, screen.contains("Progress: " + instrument.radioImage.length + " of 256 Bytes."));
        act("wait 4");
        // 256 bytes are sixteen 16-byte blocks; restart then sets radio.version to the header's
        // version field shifted right by one, which gives 7.
        assertArrayEquals(raw(R.raw.trxeosserialble_imgb, 0, 256), instrument.radioImage);
        assertEquals("7", instrument.get("radio.version"));
    }

    @Test
    public void job7_stopCancelsTheRadioUpdate()
    {
        checkFirmware();
        act("tap Update");
        String screen = act("tap Stop");
        assertTrue(screen, screen.contains("Standing By"));
        // The image size at Stop must not grow over the next two seconds, and the version stays at
        // 6.
        int sent = instrument.radioImage.length;
        act("wait 2");
        assertEquals(sent, instrument.radioImage.length);
        assertEquals("6", instrument.get("radio.version"));
    }

    @Test
    public void job8_instrumentFirmwareUpdate() throws Exception
    {
        // Radio version 7 leaves the radio alone so that instrument firmware is offered; noise 3
        // flips one bit in the checksum of the third packet.
        instrument.set("radio.version", "7");
        instrument.set("noise", "3");
        String screen = checkFirmware();
        assertTrue(screen, screen.contains("Update Available\nPress \"Update\" to load in the latest firmware version."));
        assertTrue(screen, screen.contains("Available Firmware Version: 1.30-7323"));
        screen = act("tap Update");
        assertTrue(screen, screen.contains("Updating Firmware"));
        assertTrue(screen, screen.contains("[ Cancel Update ]"));
        act("wait 3");
        // Config goes first, then the image in 256-byte blocks; the third packet (block 256) fails
        // its checksum, draws a resend and arrives again, giving 256 + 256 + 88 = 600 bytes, then
        // $ResetNow.
        assertEquals(Arrays.asList("config 1.30", "block 0 256", "bad packet", "block 256 256",
                "block 512 88", "$ResetNow"), instrument.received.subList(instrument.received.indexOf("config 1.30"),
                instrument.received.indexOf("$ResetNow") + 1));
        assertArrayEquals(raw(R.raw.rover_7323, 256, 856), instrument.image);

        // After the reset the instrument reports 1.30-7323, because the image length matched the
        // one in the config frame.
        act("wait 15");
        screen = act("tap Check Firmware");
        assertTrue(screen, screen.contains("Firmware is up to date!"));
    }

    @Test
    public void job8_badReplyAndModelsWithoutFirmware()
    {
        instrument.set("radio.version", "7");
        checkFirmware();
        host.act("tap Update");
        // Flags 41 is sequence 5 with ack code 1, and the checksum holds, so only the sequence can
        // make OadReply.isValid fail.
        instrument.send(new byte[] {(byte) 0xFE, 12, (5 << 3) | 1, 0, 0, (byte) (0xFE + 12 + 41)}, 0);
        String screen = act("wait 1");
        assertTrue(screen, screen.contains("Error Occurred."));
        screen = act("tap Stop Update");
        assertTrue(screen, screen.contains("Standing By"));

        // The ver command refreshes the model the app knows before the next firmware check.
        instrument.set("model", "Hermes");
        act("ver");
        act("tap FWUpdate");
        screen = act("tap Check Firmware");
        assertTrue(screen, screen.contains("No firmware for this device"));
    }

    @Test
    public void job8_cancelUpdate()
    {
        instrument.set("radio.version", "7");
        checkFirmware();
        act("tap Update");
        String screen = act("tap Cancel Update");
        assertTrue(screen, screen.contains("Standing By"));
        act("wait 2");
        // The update is cancelled before the image finishes, so no reset is sent.
        assertFalse(instrument.received.contains("$ResetNow"));
    }

    @Test
    public void job9_leavingDisconnects()
    {
        start();
        // Leaving the app must drop the link within five seconds.
        host.leave();
        host.idle(5);
        assertFalse(instrument.connected);
    }
}
