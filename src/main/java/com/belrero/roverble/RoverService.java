/*
 * Bridges a BLE serial link to tracking devices and the app's screens: bytes from SerialBLEService
 * are read into consoleBuffer by processReceivedBytes, split into text lines that are shown on the
 * console and handed to the line parsers, or into 6-byte frames that drive the firmware transfer
 * in handleOadReply. The parsers fill the info objects and the six timer objects, and each update
 * goes out as a broadcast. A firmware check runs only after handleOadState reports state 4,
 * because queryVersion sets state 5 and the next device line passes through checkFirmwareVersion.
 * startFirmwareUpdate then sends a config packet, and each acknowledged reply sends the next
 * 256-byte block, until the last one triggers resetDevice. A Handler schedules the console flush,
 * the progress ticker and the 15-second info polling.
 */
package com.belrero.roverble;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.belrero.roverble.ConsolePage.OutputAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class RoverService extends Service {
    private final static String TAG = RoverService.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Most public methods
     * dereference it without a check, so they need a bound service.
     */
    private SerialBLEService bleService;
    /**
     * Number of valid bytes in packetBuffer. A resend request repeats exactly this many.
     */
    private int packetLength;
    /**
     * Sequence value given to each config or block packet and to OadReply. advanceSequence keeps
     * it in 0..31.
     */
    private byte sequenceNumber;
    /**
     * True while a consoleFlusher run is posted, so that a burst of lines shares one flush.
     */
    boolean consoleScheduled = false;
    /**
     * Byte offset into the firmware image of the next block to send. It starts at 0 in
     * startFirmwareUpdate and grows by each block's size.
     */
    private int firmwareOffset;
    /**
     * Parsed from the first 27 bytes of the firmware resource by checkFirmwareVersion.
     * startFirmwareUpdate and handleOadReply read its imageLength, so the check must run first.
     */
    private DataFrame firmwareHeader;
    /**
     * Set when the block just sent reaches the end of the image. The next acknowledgement then
     * resets the device instead of sending more.
     */
    private boolean lastBlock;
    /**
     * Holds the most recently sent packet so that a resend request can repeat it unchanged. It has
     * room for a 256-byte block plus framing.
     */
    private byte[] packetBuffer = new byte[16 + 0xff];
    /**
     * Created with the looper of the thread that builds the service, so all posted runnables run
     * on that thread, as the receiver callbacks do.
     */
    private Handler handler = new Handler();

    /**
     * Progress of the firmware transfer as the UI reads it. state is the shared step code, size
     * and offset are in bytes, and speed is the rate measured by updateTicker.
     */
    public static class UpdateState {
        public int state;
        public int size;
        public int speed;
        public int offset;

        /**
         * Bytes sent since the last updateTicker run. The ticker turns it into speed and zeroes
         * it.
         */
        private int bytesSent;
    }

    /**
     * A new instance is built on each getConnectionState call, so holding one does not track later
     * changes.
     */
    public static class ConnectionState {
        public int state;
    }

    private UpdateState updateState = new UpdateState();


    /**
     * Filled by parseDeviceLine. model and hardware then select the firmware image and the
     * model-specific query commands.
     */
    public class DeviceInfo {
        boolean valid;
        public String model;
        public String version;
        public String hardware;
        public String serialNumber;
        public String imei;
    }

    private DeviceInfo deviceInfo = new DeviceInfo();

    public class BatteryInfo {
        boolean valid;
        float voltage;
        float tapLevel;
    }

    private BatteryInfo batteryInfo = new BatteryInfo();

    public class VoltageInfo {
        boolean valid;
        float volts;
    }

    private VoltageInfo voltageInfo = new VoltageInfo();

    /**
     * Filled together with SatcomInfo from one status line in parseSatcomLine.
     */
    public class GpsInfo {
        boolean valid;
        int snr;
        int satelliteCount;
        int goodFixes;
        int badFixes;
        int totalOnTime;
    }

    private GpsInfo gpsInfo = new GpsInfo();

    public class SatcomInfo {
        boolean valid;
        int irdFirst;
        int irdSecond;
        int irdThird;
        int rssi;
    }

    private SatcomInfo satcomInfo = new SatcomInfo();

    /**
     * Binding completes asynchronously after onCreate, so the receiver and the ready broadcasts
     * wait for this callback.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((SerialBLEService.LocalBinder) service).getService();
            // The receiver is registered only once bleService is non-null, because every branch of
            // onReceive calls into it.
            registerReceiver(bleReceiver, buildReceiverFilter());

            broadcast("com.belrero.roverble.ROVERSERVICE_CONNECTION");
            broadcast("com.belrero.roverble.ROVERSERVICE_READY");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // resetConnection runs after the field is cleared, so it only resets updateState.state
            // to 0.
            bleService = null;
            resetConnection();

        }
    };

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        RoverService getService() {
            return RoverService.this;
        }
    }

    /**
     * Wraps within 0..31 after each step. For example 31 becomes 32, and 32 & 0x1f gives 0.
     */
    private void advanceSequence() {
        sequenceNumber++;
        sequenceNumber &= 0x1f;
    }

    /**
     * State 7 is broadcast before the reset command goes out, so listeners see it even if the link
     * drops after the reset.
     */
    private void resetDevice() {
        updateState.state = 7;
        broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");

        sendCommand("$ResetNow\r");
    }

    /**
     * Actions sent by the BLE service: new received bytes, connection changes, firmware-transfer
     * state from the service, and connect failures. Each is dispatched in bleReceiver.
     */
    private static IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrero.roverble.ACTION_NEW_DATA");
        filter.addAction("com.belrero.roverble.ACTION_CONNECTION");
        filter.addAction("com.belrero.reverblo.ACTION_OAD");
        filter.addAction("com.belrero.reverble.ACTION_CONNECT_FAIL");
        return filter;
    }

    /**
     * Picks the raw firmware image for the lowercased model name reported by the device. It
     * returns 0 for a null or unlisted model, which checkFirmwareVersion treats as an unknown
     * device.
     */
    private int getFirmwareResource() {
        String model = deviceInfo.model;
        if (model == null) {
            return 0;
        }
        switch (model.toLowerCase()) {
            case "rover":
                return R.raw.rover_7323;
            case "rover_nt":
                return R.raw.rover_nt_7323;

            case "roverwgms":
                return R.raw.rover_wgms_7323;

            case "onyxtracker":
                // hardware is non-null here whenever model is, because parseDeviceLine sets both
                // together and rejects an empty hardware token. Hardware 3.0-0 or 3.1-0 gets the
                // other image. Any other value falls through to the default image below.
                switch (deviceInfo.hardware.toLowerCase()) {
                    case "3.0-0":
                    case "3.1-0":
                        return R.raw.onyx_r3_6417;
                }
                return R.raw.onyx_r2_7323;

            case "onyxpecos":
                switch (deviceInfo.hardware.toLowerCase()) {
                    case "3.0-0":
                    case "3.1-0":
                        return R.raw.onyxpecos_r3_6417;
                }
                return R.raw.onyxpecos_r2_7334;

            case "xmi-torch":
                return R.raw.xmi_7330;

            case "xmi-relay":
                return R.raw.xmi_relay_7334;

            case "xmi-2.0":
                return R.raw.xmi_2_7484;

            case "onyxrelay":
                return R.raw.onyxrelay_r2_7334;

            case "apollo_a":
            case "apollo":
            case "apollo_lv":
            case "apollo_rly":
            case "apollo-2918b":
            case "apollo_invalid":
                return R.raw.apollo_7330;

            case "apollo_nmea":
                return R.raw.apollo_nmea_7334;
        }
        return 0;
    }

    public String version;

    /**
     * Opens the image chosen for the reported model, reads its header, and compares the header's
     * build number with the device's. The result becomes state 4 or 7, and failures become state 8
     * (missing resource or read error) or state 9 (unknown model).
     */
    private void checkFirmwareVersion(byte majorVersion, byte minorVersion, long buildNumber) {
        final byte header_size = 27;
        byte buf[] = new byte[header_size];

        // Device lines also arrive from routine polling. Only a line that follows queryVersion,
        // which sets state 5, runs the check.
        if (updateState.state != 5) {
            return;
        }

        try {
            final int resId = getFirmwareResource();

            if (resId == 0) {
                updateState.state = 9;
                Log.d(TAG, "unknown device found");
                broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
                return;
            }

            firmwareStream = getResources().openRawResource(resId);

        } catch (Resources.NotFoundException e) {
            updateState.state = 8;
            broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
            return;
        }

        try {
            // readFully throws if the resource is shorter than the header, which ends in state 8
            // instead of building a partial DataFrame.
            new DataInputStream(firmwareStream).readFully(buf, 0, header_size);
            // After this skip the stream is positioned where handleOadReply reads its first block.
            // That reading depends on firmwareStream staying open and unread until then.
            firmwareStream.skip(0xe5);
        } catch (IOException e) {
            updateState.state = 8;
            broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
            return;
        }

        firmwareHeader = new DataFrame(buf);

        version = firmwareHeader.majorVersion + "." + firmwareHeader.minorVersion + "-" + firmwareHeader.buildNumber;


        // Takes the state 4 path when the image's build is newer than the device's, or when the
        // device reports build 54901. Otherwise it takes state 7. For example, a device at 7300
        // with an image at 7323 gets 4.
        if (buildNumber == 54901 || firmwareHeader.buildNumber > buildNumber) {
            updateState.state = 4;
        } else {
            updateState.state = 7;
        }

        broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
    }

    /**
     * Runs for each 6-byte reply frame while the transfer is in state 6. An invalid reply or one
     * that is not an acknowledgement aborts with state 8. A resend request repeats the buffered
     * packet. An acknowledgement advances the sequence and sends the next block.
     */
    private void handleOadReply(OadReply reply) {
        if (updateState.state != 6) {
            return;
        }

        if (!reply.isValid()) {
            updateState.state = 8;
            broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
            return;
        }

        // The sequence number and offsets stay unchanged, so the repeated packet is identical.
        if (reply.isResendRequest()) {
            // send the current packet again
            bleService.enqueueBytes(packetBuffer, packetLength);
            bleService.sendPendingData();
            return;
        }

        if (!reply.isAck()) {
            updateState.state = 8;
            broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
            return;
        }

        // firmwareOffset already covers the block just acknowledged, so offset counts only
        // confirmed bytes.
        updateState.offset = firmwareOffset;
        // Advanced only on an acknowledgement. The next packet and the next OadReply both use the
        // new value.
        advanceSequence();

        // The acknowledgement of the final block ends the transfer, and no further reads are made
        // on firmwareStream.
        if (lastBlock) {
            resetDevice();
            return;
        }

        // firmwareHeader.imageLength is the value shown as updateState.size. For a length of 1000 at
        // offset 768: 768 + 256 >= 1000, so the block is 232 bytes and is marked last. An exact
        // 256-byte fit is also marked last.
        int block_size = 256;

        if ((firmwareOffset + block_size) >= firmwareHeader.imageLength) {
            block_size = firmwareHeader.imageLength - firmwareOffset;
            lastBlock = true;
        }

        final byte block[] = new byte[block_size];
        final MessagePacket block_packet;

        try {
            new DataInputStream(firmwareStream).readFully(block);
        } catch (IOException e) {
            updateState.state = 8;
            broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
            return;
        }

        // Built from the sequence number after the advance, together with the current offset and
        // the block length, which fits a short because it is at most 256.
        block_packet = new MessagePacket(sequenceNumber, lastBlock, firmwareOffset, (short) block_size, block);

        // Copied into packetBuffer, which keeps it for a possible resend request.
        System.arraycopy(block_packet.getData(), 0, packetBuffer, 0, block_packet.getData().length);
        packetLength = block_packet.getData().length;

        bleService.enqueueBytes(packetBuffer, packetLength);
        bleService.sendPendingData();

        // Offsets advance only after the block is queued. A read failure above leaves them at the
        // failed block.
        firmwareOffset += block_size;
        updateState.bytesSent += block_size;

        broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
    }

    private InputStream firmwareStream;

    /**
     * Each broadcast carries only an action. Receivers read the updated values through the
     * getters.
     */
    private void broadcast(String message) {
        sendBroadcast(new Intent(message));
    }

    /**
     * Runs on the main thread for every action in buildReceiverFilter. For a connected status
     * (code 2) it enables diagnostics, asks for system info and starts polling. For any other
     * status it stops polling and resets the update state.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.belrero.roverble.ACTION_NEW_DATA":
                    processReceivedBytes();
                    break;
                case "com.belrero.roverble.ACTION_CONNECTION":
                    if (bleService.getConnectionStatus().code != 2) {
                        stopSysInfoPolling();
                        updateState.state = 0;
                    }
                    if (bleService.getConnectionStatus().code == 2) {
                        sendCommand("$diag 1\r");
                        sendCommand("$sysInf\r");
                        for (int i = 0; i < 250; i++) {
                            // short busy-wait
                        }

                        // startSysInfoPolling sends one more round at once, so a connect sends
                        // queryDeviceInfo's commands four times.
                        for (int i = 0; i < 3; i++) {
                            queryDeviceInfo();
                        }
                        startSysInfoPolling();
                    }

                    broadcast("com.belrero.roverble.ROVERSERVICE_CONNECTION");
                    break;
                case "com.belrero.reverblo.ACTION_OAD":
                    handleOadState();
                    break;
                case "com.belrero.reverble.ACTION_CONNECT_FAIL":
                    broadcast("com.belrero.roverble.ROVERSERVICE_CONN_FAIL");
                    break;
            }
        }
    };

    /**
     * Runs every 3000 ms while the transfer is in state 6. It reports the bytes of the last window
     * as a rate and drops speed to 0 once the state changes.
     */
    private Runnable updateTicker = new Runnable() {
        @Override
        public void run() {
            // Dividing by the 3-second window gives bytes per second. For example, 3072 bytes sent
            // gives speed 1024.
            updateState.speed = updateState.bytesSent / 3;
            updateState.bytesSent = 0;

            if (updateState.state == 6) {
                handler.postDelayed(updateTicker, 3000);
            } else {
                updateState.speed = 0;
            }

            broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
        }
    };


    /**
     * Bytes taken from the BLE ring buffer but not yet consumed. consoleLength counts the valid
     * prefix, and consumeBuffer shifts the rest to index 0.
     */
    private byte[] consoleBuffer = new byte[1024];
    /**
     * Lines waiting for the next consoleFlusher run. The list is cleared after they are handed to
     * the console.
     */
    ArrayList<String> pendingConsoleLines = new ArrayList<>();
    /**
     * Every received text line, appended here alongside pendingConsoleLines.
     */
    ArrayList<String> consoleHistory = new ArrayList<>();
    private int consoleLength = 0;

    /**
     * Posted 10 ms after the first unflushed line. Lines arriving before it runs join the same
     * batch, and clearing consoleScheduled lets the next line schedule a new flush.
     */
    private Runnable consoleFlusher = new Runnable() {
        @Override
        public void run() {
            broadcast("com.belrero.roverble.ROVERSERVICE_CONSOLE");
            console.addLines(pendingConsoleLines);
            pendingConsoleLines.clear();
            consoleScheduled = false;
        }
    };

    public OutputAdapter getConsole() {
        return console;
    }

    public UpdateState getUpdateState() {
        return updateState;
    }

    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    public SatcomInfo getSatcomInfo() {
        return satcomInfo;
    }

    /**
     * The six timer classes share one shape: a count and a unit of m, h, d or s. Each starts at 0
     * 'm' until parseSbdTimers or parseGpsTimers fills it. SBD lines fill timers 1, 3 and 5, and
     * GPS lines fill timers 2, 4 and 6.
     */
    public class SbdTimer1 {
        int value;
        char unit;

        SbdTimer1() {
            value = 0;
            unit = 'm';
        }
    }

    SbdTimer1 sbdTimer1 = new SbdTimer1();

    public SbdTimer1 getSbdTimer1() {
        return sbdTimer1;
    }

    public class GpsTimer2 {
        int value;
        char unit;

        GpsTimer2() {
            value = 0;
            unit = 'm';
        }
    }

    GpsTimer2 gpsTimer2 = new GpsTimer2();

    public GpsTimer2 getGpsTimer2() {
        return gpsTimer2;
    }

    public class SbdTimer3 {
        int value;
        char unit;

        SbdTimer3() {
            value = 0;
            unit = 'm';
        }
    }

    SbdTimer3 sbdTimer3 = new SbdTimer3();

    public SbdTimer3 getSbdTimer3() {
        return sbdTimer3;
    }

    public class GpsTimer4 {
        int value;
        char unit;

        GpsTimer4() {
            value = 0;
            unit = 'm';
        }
    }

    GpsTimer4 gpsTimer4 = new GpsTimer4();

    public GpsTimer4 getGpsTimer4() {
        return gpsTimer4;
    }

    public class SbdTimer5 {
        int value;
        char unit;

        SbdTimer5() {
            value = 0;
            unit = 'm';
        }
    }

    SbdTimer5 sbdTimer5 = new SbdTimer5();

    public SbdTimer5 getSbdTimer5() {
        return sbdTimer5;
    }

    public class GpsTimer6 {
        int value;
        char unit;

        GpsTimer6() {
            value = 0;
            unit = 'm';
        }
    }

    GpsTimer6 gpsTimer6 = new GpsTimer6();

    public GpsTimer6 getGpsTimer6() {
        return gpsTimer6;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * bindService returns before the BLE service connects, so bleService is still null when
     * resetConnection runs here.
     */
    @Override
    public void onCreate() {
        Intent bleIntent = new Intent(this, SerialBLEService.class);
        bindService(bleIntent, bleConnection, Context.BIND_AUTO_CREATE);

        sequenceNumber = 0;
        console = new OutputAdapter(getApplicationContext());

        resetConnection();
    }

    @Override
    public void onDestroy() {
        stopSysInfoPolling();
        handler.removeCallbacks(updateTicker);
        handler.removeCallbacks(consoleFlusher);
        // The receiver was registered once the BLE service connected.
        if (bleService != null)
            unregisterReceiver(bleReceiver);
        unbindService(bleConnection);
    }

    public VoltageInfo getVoltageInfo() {
        return voltageInfo;
    }

    /**
     * Clears the BLE service's state when it is bound, and always drops the update state to 0.
     */
    public void resetConnection() {
        if (bleService != null)
            bleService.resetState();

        updateState.state = 0;
    }

    public void startOad() {
        bleService.startOad();
    }

    /**
     * Shifts the unconsumed bytes to the front. For example, with 10 bytes held, consuming 6
     * leaves 4, and bytes 6 to 9 move to indexes 0 to 3.
     */
    void consumeBuffer(int num) {
        consoleLength -= num;
        for (int i = 0; i < consoleLength; ++i) {
            consoleBuffer[i] = consoleBuffer[i + num];
        }
    }

    /**
     * Sends one query now and then starts the 15-second repeat. stopSysInfoPolling removes the
     * pending run.
     */
    void startSysInfoPolling() {
        queryDeviceInfo();
        handler.postDelayed(sysInfoPoller, 15000L);
    }

    /**
     * Only state 0 (no bound BLE service) blocks the connect; state 1 still connects.
     */
    public void connect(String address) {
        // State 0 occurs only when bleService is null, so returning here avoids dereferencing it.
        int state = getConnectionState().state;
        if (state == 0)
            return;
        bleService.connect(address);
    }

    public void disconnect() {
        bleService.disconnect();
    }
    /**
     * Requires checkFirmwareVersion to have set firmwareHeader and opened firmwareStream. It
     * resets the counters, starts the progress ticker and sends the config packet, and the
     * device's acknowledgement of that packet starts the block flow in handleOadReply.
     */
    public void startFirmwareUpdate() {
        updateState.state = 6;
        updateState.offset = 0;
        updateState.speed = 0;
        firmwareOffset = 0;
        lastBlock = false;

        // The ticker reposts itself only while the state stays 6, so setting state 6 above comes
        // first.
        handler.postDelayed(updateTicker, 3000);

        // The config packet uses the current sequence number. The first block then goes out with
        // the value advanced on its acknowledgement.
        ConfigPacket config = new ConfigPacket(firmwareHeader, sequenceNumber);
        System.arraycopy(config.getData(), 0, packetBuffer, 0, config.getData().length);
        packetLength = config.getData().length;

        bleService.enqueueBytes(packetBuffer, packetLength);
        bleService.sendPendingData();

        // size is the image length from the header. offset in handleOadReply counts up toward it.
        updateState.size = firmwareHeader.imageLength;

        broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
    }

    void stopSysInfoPolling() {
        handler.removeCallbacks(sysInfoPoller);
    }

    /**
     * Each run queries device info and reposts itself 15 s later, until stopSysInfoPolling removes
     * it.
     */
    class SysInfoPoller implements Runnable {
        @Override
        public void run() {
            queryDeviceInfo();
            handler.postDelayed(sysInfoPoller, 15000L);
        }
    }

    SysInfoPoller sysInfoPoller = new SysInfoPoller();

    /**
     * Sets state 0 without closing firmwareStream or clearing lastBlock. startFirmwareUpdate
     * resets the counters, but the stream position stays wherever the aborted transfer left it.
     */
    public void abortUpdate() {
        bleService.cancelOad();
        updateState.state = 0;

        broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
    }

    /**
     * Maps the BLE status to the UI's codes. An unbound service gives 0, code 1 gives 2, code 2
     * gives 3, and any other code gives 1.
     */
    public ConnectionState getConnectionState() {
        ConnectionState cstate = new ConnectionState();

        if (bleService == null) {//bleService is null on disconnect
            cstate.state = 0;
            return cstate;
        }

        switch (bleService.getConnectionStatus().code) {
            case 1:
                cstate.state = 2;
                return cstate;
            case 2:
                cstate.state = 3;
                return cstate;
            default:
                cstate.state = 1;
                return cstate;
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    /**
     * Returns writeBytes' result. If encoding fails, r stays false and the pending data is still
     * flushed.
     */
    public boolean sendCommand(String command) {
        boolean r = false;
        try {
            r = bleService.writeBytes(command.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        bleService.sendPendingData();
        return r;
    }

    /**
     * Accepts only the full status line shown below, field by field. The first mismatch returns
     * false, so neither object changes. V and T are matched by their prefixes only, and their
     * values are not read or stored.
     */
    boolean parseSatcomLine(int messageLen) {
        /*
        V=3527, T=22c, SNR=20, nSats=11, GPS:2/2/2, Ird:0/0/0, RSSI=1
         */
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        if (!reader.expectString("V=")) return false;
        reader.skipSpace();
        if (!reader.expectString("T=")) return false;
        reader.skipSpace();
        if (!reader.expectString("SNR=")) return false;
        // A status of 1 is the only result treated as a parsed number. Any other status rejects
        // the line.
        ByteReader.ParsedInt snrResult = reader.readDecimal();
        if (snrResult.status != 1) return false;
        int snr = snrResult.value;
        reader.skipSpace();
        if (!reader.expectString("nSats=")) return false;
        ByteReader.ParsedInt satCountResult = reader.readDecimal();
        if (satCountResult.status != 1) return false;
        int satelliteCount = satCountResult.value;
        reader.skipSpace();
        if (!reader.expectString("GPS:")) return false;
        ByteReader.ParsedInt goodFixesResult = reader.readDecimal();
        if (goodFixesResult.status != 1) return false;
        int goodFixes = goodFixesResult.value;
        if (!reader.expectByte((byte) '/')) return false;
        ByteReader.ParsedInt badFixesResult = reader.readDecimal();
        if (badFixesResult.status != 1) return false;
        int badFixes = badFixesResult.value;
        if (!reader.expectByte((byte) '/')) return false;
        ByteReader.ParsedInt totalOnTimeResult = reader.readDecimal();
        if (totalOnTimeResult.status != 1) return false;
        int totalOnTime = totalOnTimeResult.value;
        reader.skipSpace();
        if (!reader.expectString("Ird:")) return false;
        ByteReader.ParsedInt irdFirstResult = reader.readDecimal();
        if (irdFirstResult.status != 1) return false;
        int irdFirst = irdFirstResult.value;
        if (!reader.expectByte((byte) '/')) return false;
        ByteReader.ParsedInt irdSecondResult = reader.readDecimal();
        if (irdSecondResult.status != 1) return false;
        int irdSecond = irdSecondResult.value;
        if (!reader.expectByte((byte) '/')) return false;
        ByteReader.ParsedInt irdThirdResult = reader.readDecimal();
        if (irdThirdResult.status != 1) return false;
        int irdThird = irdThirdResult.value;
        reader.skipSpace();
        if (!reader.expectString("RSSI=")) return false;
        ByteReader.ParsedInt rssiResult = reader.readDecimal();
        if (rssiResult.status != 1) return false;
        int rssi = rssiResult.value;

        // Writes start only after every field has parsed, so a rejected line leaves the previous
        // values intact.
        gpsInfo.valid = true;
        gpsInfo.snr = snr;
        gpsInfo.satelliteCount = satelliteCount;
        gpsInfo.goodFixes = goodFixes;
        gpsInfo.badFixes = badFixes;
        gpsInfo.totalOnTime = totalOnTime;

        broadcast("com.belrero.roverble.ROVERSERVICE_NEWINFO_GPS");

        satcomInfo.valid = true;
        satcomInfo.irdFirst = irdFirst;
        satcomInfo.irdSecond = irdSecond;
        satcomInfo.irdThird = irdThird;
        satcomInfo.rssi = rssi;

        broadcast("com.belrero.roverble.ROVERSERVICE_NEWINFO_SATCOM");
        return true;
    }

    /**
     * Reads three count-and-unit pairs into timers 2, 4 and 6. Each pair is stored and broadcast
     * as soon as it parses, so a line that fails at the second pair still updates timer 2 before
     * returning false.
     */
    private boolean parseGpsTimers(int messageLen) {
        // " GPS 10m 10m 3h"
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        if (!reader.expectString(" GPS")) return false;
        reader.skipSpace();
        ByteReader.ParsedInt gt1Result = reader.readDecimal();
        if (gt1Result.status != 1) return false;
        int gt1 = gt1Result.value;
        String gu1 = reader.readToken();
        if (!gu1.equals("m") && !gu1.equals("h") && !gu1.equals("d") && !gu1.equals("s"))
            return false;

        gpsTimer2.value = gt1;
        gpsTimer2.unit = gu1.charAt(0);
        broadcast("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER2");

        reader.skipSpace();
        ByteReader.ParsedInt gt2Result = reader.readDecimal();
        if (gt2Result.status != 1) return false;
        int gt2 = gt2Result.value;
        String gu2 = reader.readToken();
        if (!gu2.equals("m") && !gu2.equals("h") && !gu2.equals("d") && !gu2.equals("s"))
            return false;

        gpsTimer4.value = gt2;
        gpsTimer4.unit = gu2.charAt(0);
        broadcast("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER4");

        reader.skipSpace();
        ByteReader.ParsedInt gt3Result = reader.readDecimal();
        if (gt3Result.status != 1) return false;
        int gt3 = gt3Result.value;
        String gu3 = reader.readToken();
        if (!gu3.equals("m") && !gu3.equals("h") && !gu3.equals("d") && !gu3.equals("s"))
            return false;

        gpsTimer6.value = gt3;
        gpsTimer6.unit = gu3.charAt(0);
        broadcast("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER6");

        return true;
    }

    /**
     * Same scheme as parseGpsTimers for a line beginning " SBD", filling timers 1, 3 and 5. An
     * earlier pair stays stored even if a later one fails.
     */
    private boolean parseSbdTimers(int messageLen) {
        // " SBD 22m 23m 1d"
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        if (!reader.expectString(" SBD")) return false;
        reader.skipSpace();
        ByteReader.ParsedInt st1Result = reader.readDecimal();
        if (st1Result.status != 1) return false;
        int st1 = st1Result.value;
        String su1 = reader.readToken();
        if (!su1.equals("m") && !su1.equals("h") && !su1.equals("d") && !su1.equals("s"))
            return false;

        sbdTimer1.value = st1;
        sbdTimer1.unit = su1.charAt(0);
        broadcast("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER1");

        reader.skipSpace();
        ByteReader.ParsedInt st2Result = reader.readDecimal();
        if (st2Result.status != 1) return false;
        int st2 = st2Result.value;
        String su2 = reader.readToken();
        if (!su2.equals("m") && !su2.equals("h") && !su2.equals("d") && !su2.equals("s"))
            return false;

        sbdTimer3.value = st2;
        sbdTimer3.unit = su2.charAt(0);
        broadcast("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER3");

        reader.skipSpace();
        ByteReader.ParsedInt st3Result = reader.readDecimal();
        if (st3Result.status != 1) return false;
        int st3 = st3Result.value;
        String su3 = reader.readToken();
        if (!su3.equals("m") && !su3.equals("h") && !su3.equals("d") && !su3.equals("s"))
            return false;

        sbdTimer5.value = st3;
        sbdTimer5.unit = su3.charAt(0);
        broadcast("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER5");

        return true;
    }

    /**
     * Matches only the exact prefix. Nothing is stored, and only the broadcast is sent.
     */
    private boolean parseShutdown(int messageLen) {
        // System is shutdown
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        if (!reader.expectString("System is shutdown")) return false;

        broadcast("com.belrero.roverble.ROVERSERVICE_SYSTEM_IS_SHUTDOWN");
        return true;
    }

    /**
     * Reads the number after "VBat=". When "mv" follows it, the line is rejected and voltageInfo
     * is left unchanged.
     */
    private boolean parseVoltage(int messageLen) {
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        if (!reader.expectString("VBat=")) return false;
        ByteReader.ParsedFloat voltsResult = reader.readFloat();
        if (voltsResult.status != 1) return false;
        float volt = voltsResult.value;
        if (reader.expectString("mv")) return false;

        voltageInfo.valid = true;
        voltageInfo.volts = volt;
        broadcast("com.belrero.roverble.ROVERSERVICE_NEWINFO_VOLTS");
        return true;
    }

    /**
     * Expects Tap, TxMin and VbNow in that order. Only the tap level and the VbNow voltage are
     * stored.
     */
    private boolean parseBatteryLine(int messageLen) {
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        if (!reader.expectString("Batt:")) return false;
        reader.skipSpace();
        if (!reader.expectString("Tap=")) return false;
        ByteReader.ParsedFloat tapLevelResult = reader.readFloat();
        if (tapLevelResult.status != 1) return false;
        float tapLevel = tapLevelResult.value;
        reader.skipSpace();
        if (!reader.expectString("TxMin=")) return false;
        ByteReader.ParsedFloat minLevelResult = reader.readFloat();
        if (minLevelResult.status != 1) return false;
        float minLevel = minLevelResult.value;
        reader.skipSpace();
        if (!reader.expectString("VbNow=")) return false;
        ByteReader.ParsedFloat voltageResult = reader.readFloat();
        if (voltageResult.status != 1) return false;
        float voltage = voltageResult.value;

        batteryInfo.valid = true;
        batteryInfo.voltage = voltage;
        batteryInfo.tapLevel = tapLevel;
        broadcast("com.belrero.roverble.ROVERSERVICE_NEWINFO_BATTERY");
        return true;
    }

    /**
     * Parses a line of the form model, then a token starting 'v' with major.minor-build, then Hw:,
     * SN= and IMEI: fields. On success it records all fields and then runs the firmware check,
     * which acts only when updateState is in state 5.
     */
    boolean parseDeviceLine(int messageLen) {
        ByteReader reader = new ByteReader(consoleBuffer, messageLen);

        String model = reader.readToken();

        if (model.equals("")) return false;

        reader.skipUntil((byte) ' ');

        if (!reader.expectByte((byte) 'v')) return false;

        byte majorVersion;
        ByteReader.ParsedInt majorVersionResult = reader.readDecimal();
        if (majorVersionResult.status != 1) return false;
        // Values above 127 wrap when narrowed to a byte. For example, 200 becomes -56 in the
        // version string.
        majorVersion = (byte) majorVersionResult.value;
        if (!reader.expectByte((byte) '.')) return false;

        byte minorVersion;
        ByteReader.ParsedInt minorVersionResult = reader.readDecimal();
        if (minorVersionResult.status != 1) return false;
        minorVersion = (byte) minorVersionResult.value;
        if (!reader.expectByte((byte) '-')) return false;

        long buildNumber;
        ByteReader.ParsedInt buildNumberResult = reader.readDecimal();
        if (buildNumberResult.status != 1) return false;
        buildNumber = buildNumberResult.value;

        if (!reader.expectByte((byte) '.')) return false;

        // Two skipSpace calls allow for the gap before "Hw:".
        reader.skipSpace();
        reader.skipSpace();

        if (!reader.expectString("Hw:")) return false;

        String hardwareVersion = reader.readToken();
        if (hardwareVersion.equals("")) return false;

        reader.skipSpace();

        if (!reader.expectString("SN=")) return false;

        String serialNumber = reader.readToken();
        if (serialNumber.equals("")) return false;

        reader.skipSpace();

        if (!reader.expectString("IMEI:")) return false;

        String imei = reader.readToken();

        // The IMEI is stored even if its token is empty, unlike hardware and serial.
        deviceInfo.valid = true;
        deviceInfo.model = model;
        deviceInfo.version = majorVersion + "." + minorVersion + "-" + buildNumber;
        deviceInfo.hardware = hardwareVersion;
        deviceInfo.serialNumber = serialNumber;
        deviceInfo.imei = imei;

        // Runs before the device broadcast, so a listener that receives NEWINFO_DEVICE already
        // sees the update state the check has set.
        checkFirmwareVersion(majorVersion, minorVersion, buildNumber);
        broadcast("com.belrero.roverble.ROVERSERVICE_NEWINFO_DEVICE");

        return true;
    }

    OutputAdapter console;

    /**
     * $sysInf and $ver are always sent. The extra command depends on the model from an earlier
     * device line, so the first rounds after connecting send only these two until a model is
     * known.
     */
    private void queryDeviceInfo() {
        // these commands elicit responses that set various device info fields.
        sendCommand("$sysInf\r");
        sendCommand("$ver\r");

        String model = deviceInfo.model;
        if (model == null) {
            return;
        }

        // apollo_rly sends $rv at once and then $diag 1. An unknown model sends nothing more.
        String command = "";
        switch (model.toLowerCase()) {
            case "apollo_rly":
                sendCommand("$rv\r");
                command = "$diag 1\r";
                break;

            case "roverwgms":
            case "rover":
                command = "$batt\r";
                break;

            case "hermes":
            case "apollo_a":
            case "apollo_lv":
            case "xmi-torch":
            case "xmi-relay":
            case "xmi-2.0":
            case "rover_nt":
            case "onyxtracker":
            case "onyxpecos":
                command = "$rv\r";
                break;

            default:
                return;
        }
        sendCommand(command);
    }

    /**
     * Hands the BLE service two raw images for its own update and then asks for the version. A
     * missing resource is ignored, and neither the update nor the query starts.
     */
    public void loadOadImages() {
        try {
            bleService.startFirmwareUpdate(getResources().openRawResource(R.raw.trxeosserialble_imga),
                    getResources().openRawResource(R.raw.trxeosserialble_imgb));

            sendCommand("$ver\r");
        } catch (Resources.NotFoundException e) { }
    }

    /**
     * State 5 makes the next parsed device line run checkFirmwareVersion.
     */
    private void queryVersion() {
        updateState.state = 5;
        broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");

        sendCommand("$ver\r");
    }

    /**
     * Copies the BLE service's update state 1 to 3 into updateState, including its progress
     * figures for state 3. State 4 triggers queryVersion, which leads to the firmware check.
     */
    private void handleOadState() {

        final SerialBLEService.OadState state = bleService.getOadState();

        switch (state.state) {
            case 1:
                updateState.state = 1;
                broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
                break;
            case 2:
                updateState.state = 2;
                broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
                break;
            case 3:
                updateState.state = 3;
                updateState.size = state.totalBytes;
                updateState.offset = state.bytesWritten;
                updateState.speed = state.lastReported;
                broadcast("com.belrero.roverble.ROVERSERVICE_UPDATE");
                break;
            case 4: {
                queryVersion();
            }
            break;
        }
    }

    /**
     * Drains the BLE ring buffer into consoleBuffer up to 1024 bytes, then consumes complete units
     * from the front: 6-byte reply frames, lone line endings, or text lines. It stops when a unit
     * is incomplete and resumes on the next new-data broadcast.
     */
    private void processReceivedBytes() {
        RingBuffer buffer = bleService.getRxBuffer();

        if (buffer.isEmpty()) {
            return;
        }

        do {
            // Refilling on each pass keeps pulling bytes that did not fit while the buffer was
            // full.
            while (consoleLength < 1024 && !buffer.isEmpty()) {
                consoleBuffer[consoleLength] = buffer.read();
                consoleLength++;
            }

            if (consoleLength == 0) {
                break;
            }

            // A leading 0xFE byte marks a reply frame, which is handled only once all 6 bytes are
            // present.
            if (consoleBuffer[0] == (byte) 0xFE) {
                if (consoleLength < 6) {
                    // not enough bytes received to form oad response yet
                    break;
                }
                // OadReply gets the current sequence number before handleOadReply can advance it.
                final OadReply reply = new OadReply(sequenceNumber, consoleBuffer);

                handleOadReply(reply);
                consumeBuffer(6);
            } else if (consoleBuffer[0] == (byte) '\r' || consoleBuffer[0] == (byte) '\n') {
                // Line endings left by the text branch below are dropped here one byte per pass,
                // so "\r\n" takes two passes.
                consumeBuffer(1);
            } else {
                int messageLen = 0;

                // Scans for the first CR or LF. If none is present, the partial line stays
                // buffered and the method returns.
                while (consoleBuffer[messageLen] != (byte) '\r' && consoleBuffer[messageLen] != (byte) '\n') {
                    messageLen++;
                    if (messageLen == consoleLength) {
                        // no EOL, not enough bytes have been received for a full message yet
                        return;
                    }
                }

                try {
                    String message = new String(consoleBuffer, 0, messageLen, "US-ASCII");

                    pendingConsoleLines.add(message);
                    consoleHistory.add(message);
                } catch (UnsupportedEncodingException e) {
                }

                // Only the first line of a batch posts the flusher, and later lines are picked up
                // by that same run.
                if (!consoleScheduled) {
                    consoleScheduled = true;
                    handler.postDelayed(consoleFlusher, 10);
                }

                // try each parser in turn until one recognizes the line
                if (parseDeviceLine(messageLen) ||
                        parseBatteryLine(messageLen) ||
                        parseVoltage(messageLen) ||
                        parseSatcomLine(messageLen) ||
                        parseShutdown(messageLen) ||
                        parseSbdTimers(messageLen) ||
                        parseGpsTimers(messageLen))
                    ;

                // Consumes the text but not its line ending, which the CR/LF branch removes on the
                // next pass.
                consumeBuffer(messageLen);
            }
        } while (true);
    }
}
