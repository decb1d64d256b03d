/*
 * Plays the instrument's end of a BLE link under Robolectric's shadow Bluetooth. When the app
 * connects at an attached address, it takes over the shadow GATT callback and offers the serial
 * and OAD services with the characteristics the services setting names. It passes link events on
 * to the app's callback through the main-looper handler. Bytes the app writes to rx are buffered
 * until a whole '\r'-ended command or a whole 0xFE packet has arrived. Commands are answered from
 * the settings, while packets are checked, stored and answered with an ack or a resend. Writes to
 * the OAD id and block characteristics drive a radio image transfer. restart applies a completed
 * image to the version settings and drops the link.
 */
package com.belrero.roverble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the rover instrument, a device that can't be had here. It plays the instrument over
 * Robolectric's shadow Bluetooth: it offers the serial and OAD services, answers console commands
 * over tx notifications, acknowledges firmware packets and requests radio image blocks. All it
 * answers comes from its settings (stubs/instrument.properties) and its own state.
 */
public class Instrument extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor
{
    static final Set<String> addresses = new HashSet<>();

    private static UUID uuid(String s) { return UUID.fromString(s); }

    static final UUID SERIAL = uuid("f0005450-0451-4000-b000-000000000000");
    static final UUID TX = uuid("f0005451-0451-4000-b000-000000000000");
    static final UUID RX = uuid("f0005452-0451-4000-b000-000000000000");
    static final UUID CTRL = uuid("f0005453-0451-4000-b000-000000000000");
    static final UUID OAD = uuid("f000ffc0-0451-4000-b000-000000000000");
    static final UUID OAD_ID = uuid("f000ffc1-0451-4000-b000-000000000000");
    static final UUID OAD_BLOCK = uuid("f000ffc2-0451-4000-b000-000000000000");
    static final UUID CLIENT_CONFIG = uuid("00002902-0000-1000-8000-00805f9b34fb");

    private final Properties settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic oadId;
    private BluetoothGattCharacteristic oadBlock;
    private ByteArrayOutputStream input = new ByteArrayOutputStream();

    /** Every command line and firmware packet that reached the instrument, in order. */
    public final List<String> received = new ArrayList<>();
    public boolean connected;
    private int packets;
    private long sendAt;

    /** The instrument firmware sent to it: its version and length, and the image bytes. */
    private byte[] frame;
    public byte[] image = new byte[0];
    /** The radio image sent over OAD. */
    private byte[] radioHeader;
    public byte[] radioImage = new byte[0];

    public Instrument(Properties settings)
    {
        this.settings = settings;
    }

    public static Properties load(String path) throws IOException
    {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    public String get(String key)
    {
        return settings.getProperty(key, "");
    }

    public void set(String key, String value)
    {
        settings.setProperty(key, value);
    }

    /** Puts the instrument in range at this address. */
    public void attach(String address)
    {
        addresses.add(address);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt)
    {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);

        List<String> offered = Arrays.asList(get("services").split(" "));
        BluetoothGattService serial = new BluetoothGattService(SERIAL, 0);
        tx = characteristic(serial, TX, offered.contains("tx"), shadow);
        characteristic(serial, RX, offered.contains("rx"), shadow);
        characteristic(serial, CTRL, offered.contains("ctrl"), shadow);
        BluetoothGattService oad = new BluetoothGattService(OAD, 0);
        oadId = characteristic(oad, OAD_ID, offered.contains("oadid"), shadow);
        oadBlock = characteristic(oad, OAD_BLOCK, offered.contains("oadblock"), shadow);
        if (offered.contains("serial"))
            shadow.addDiscoverableService(serial);
        if (offered.contains("oad"))
            shadow.addDiscoverableService(oad);

        // The link comes up a moment after connectGatt has returned, as a real link would.
        handler.postDelayed(gatt::connect, 200);
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id,
            boolean offered, ShadowBluetoothGatt shadow)
    {
        int properties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.allowCharacteristicNotification(c);
        if (offered)
            service.addCharacteristic(c);
        return c;
    }

    /** A little-endian number of n bytes. */
    private static int number(byte[] b, int at, int n)
    {
        int value = 0;
        for (int i = n - 1; i >= 0; i--)
            value = (value << 8) | (b[at + i] & 0xFF);
        return value;
    }

    /** Restarts the instrument: the link drops, and it runs the firmware it was last sent. */
    public void restart()
    {
        set("powered", "on");
        if (frame != null && image.length == number(frame, 4, 4)) {
            set("version", frame[0] + "." + frame[1] + "-" + number(frame, 2, 2));
            frame = null;
        }
        if (radioHeader != null && radioImage.length >= number(radioHeader, 2, 2) * 4) {
            int version = number(radioHeader, 0, 2);
            set("radio.version", String.valueOf(version >> 1));
            set("radio.type", String.valueOf(version & 1));
            radioHeader = null;
        }
        handler.post(gatt::disconnect);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
    {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        input.reset();
        // Link changes reach the app later, never inside its own connect call.
        handler.post(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status)
    {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
    {
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
    {
        final byte[] value = c.getValue().clone();
        final UUID id = c.getUuid();
        // Queued before the app goes on, since its next write reuses the characteristic.
        handler.post(() -> {
            if (id.equals(RX))
                serialIn(value);
            else if (id.equals(OAD_ID))
                imageIdentify(value);
            else if (id.equals(OAD_BLOCK))
                imageBlock(value);
        });
        app.onCharacteristicWrite(g, c, status);
    }

    /**
     * Notifications go out one at a time, 20 ms apart as over a real link, after any time the
     * instrument takes to act (as long as a flash write for a firmware packet).
     */
    private void notify(BluetoothGattCharacteristic c, byte[] value, long busy)
    {
        sendAt = Math.max(SystemClock.uptimeMillis() + busy, sendAt) + 20;
        handler.postAtTime(() -> {
            if (!connected)
                return;
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }, sendAt);
    }

    /** Sends bytes over tx, at most 19 bytes a notification, byte 0 the count. */
    public void send(byte[] bytes, long busy)
    {
        for (int i = 0; i < bytes.length; i += 19) {
            int n = Math.min(19, bytes.length - i);
            byte[] value = new byte[n + 1];
            value[0] = (byte) n;
            System.arraycopy(bytes, i, value, 1, n);
            notify(tx, value, busy);
        }
    }

    private void reply(String line)
    {
        send((line + "\r\n").getBytes(StandardCharsets.US_ASCII), 0);
    }

    private void serialIn(byte[] value)
    {
        input.write(value, 1, Math.min(value[0], value.length - 1));
        byte[] bytes = input.toByteArray();
        int used = 0;
        while (used < bytes.length) {
            if (bytes[used] == (byte) 0xFE) {
                if (bytes.length - used < 6)
                    break;
                int total = 6 + ((bytes[used + 3] & 0xFF) << 8) + (bytes[used + 4] & 0xFF) + 2;
                if (bytes.length - used < total)
                    break;
                packet(Arrays.copyOfRange(bytes, used, used + total));
                used += total;
            } else {
                int end = used;
                while (end < bytes.length && bytes[end] != '\r')
                    end++;
                if (end == bytes.length)
                    break;
                command(new String(bytes, used, end - used, StandardCharsets.US_ASCII).trim());
                used = end + 1;
            }
        }
        input.reset();
        input.write(bytes, used, bytes.length - used);
    }

    private void command(String line)
    {
        received.add(line);
        String[] words = line.split(" ");
        String name = words[0].toLowerCase();

        if (name.equals("$resetnow")) {
            restart();
        } else if (!get("powered").equals("on")) {
            reply("System is shutdown");
        } else if (name.equals("$ver")) {
            reply(get("model") + " v" + get("version") + ". " + get("date") + " Hw:" + get("hardware")
                    + " SN=" + get("serial") + " IMEI:" + get("imei"));
        } else if (name.equals("$sysinf")) {
            reply("V=" + get("sysinf.v") + ", T=" + get("sysinf.t") + ", SNR=" + get("sysinf.snr")
                    + ", nSats=" + get("sysinf.sats") + ", GPS:" + get("sysinf.gps") + ", Ird:"
                    + get("sysinf.ird") + ", RSSI=" + get("sysinf.rssi"));
        } else if (name.equals("$batt")) {
            reply("Batt: Tap=" + get("battery.tap") + " TxMin=" + get("battery.txmin") + " VbNow="
                    + get("battery.now"));
        } else if (name.equals("$rv")) {
            reply("VBat=" + get("vbat"));
        } else if (name.equals("$diag")) {
            reply("Diag " + (words.length > 1 ? words[1] : "0"));
        } else if (name.equals("$timer")) {
            if (words.length == 4) {
                String key = "timer." + words[1].toLowerCase();
                String[] timers = get(key).split(" ");
                timers[Integer.parseInt(words[2])] = words[3];
                set(key, String.join(" ", timers));
            }
            reply(" SBD " + get("timer.sbd"));
            reply(" GPS " + get("timer.gps"));
        } else {
            reply("Unknown command: " + line);
        }
    }

    /** A ConfigPacket or MessagePacket: checked, kept, and answered with an ack or resend. */
    private void packet(byte[] p)
    {
        packets++;
        if (packets == Integer.parseInt(get("noise")))
            p[p.length - 1] ^= 1;

        int sum = 0;
        for (int i = 0; i < p.length - 2; i++)
            sum += p[i] & 0xFF;
        boolean good = (byte) (p[0] + p[1] + p[2] + p[3] + p[4]) == p[5]
                && (byte) (sum >> 8) == p[p.length - 2] && (byte) sum == p[p.length - 1];

        if (good && p[6] == 1) {
            frame = Arrays.copyOfRange(p, 7, 34);
            image = new byte[0];
            received.add("config " + frame[0] + "." + frame[1]);
        } else if (good) {
            int offset = number(p, 7, 4);
            int length = number(p, 11, 2);
            image = Arrays.copyOf(image, offset + length);
            System.arraycopy(p, 13, image, offset, length);
            received.add("block " + offset + " " + length);
        } else {
            received.add("bad packet");
        }

        int sequence = (p[2] >> 3) & 0x1F;
        byte flags = (byte) ((sequence << 3) | (good ? 1 : 2));
        byte[] answer = {(byte) 0xFE, 12, flags, 0, 0, 0};
        answer[5] = (byte) (answer[0] + answer[1] + answer[2]);
        send(answer, 100);
    }

    /** Eight zeros ask for the running radio image's header; any other header starts a transfer. */
    private void imageIdentify(byte[] value)
    {
        if (Arrays.equals(value, new byte[8])) {
            int version = (Integer.parseInt(get("radio.version")) << 1) | Integer.parseInt(get("radio.type"));
            int length = Integer.parseInt(get("radio.length"));
            notify(oadId, new byte[] {(byte) version, (byte) (version >> 8), (byte) length,
                    (byte) (length >> 8), 'R', 'V', 'R', '1'}, 0);
        } else {
            radioHeader = value;
            radioImage = new byte[0];
            received.add("image header");
            notify(oadBlock, new byte[] {0, 0}, 0);
        }
    }

    private void imageBlock(byte[] value)
    {
        int block = number(value, 0, 2);
        radioImage = Arrays.copyOf(radioImage, (block + 1) * 16);
        System.arraycopy(value, 2, radioImage, block * 16, 16);
        if (radioImage.length >= number(radioHeader, 2, 2) * 4)
            restart();
        else
            notify(oadBlock, new byte[] {(byte) (block + 1), (byte) ((block + 1) >> 8)}, 0);
    }
}
