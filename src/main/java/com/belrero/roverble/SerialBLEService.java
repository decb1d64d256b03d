/*
 * A bound Android service that holds one GATT connection to a BLE device and uses it for a
 * byte-stream serial link and for sending a firmware image over the air. Incoming notifications on
 * the tx characteristic are unpacked into rxBuffer, and bytes queued in txBuffer are packed into
 * 20-byte writes on the rx characteristic. Every GATT read or write goes through CommandQueue,
 * which issues one at a time and moves on only when a completion callback dequeues it. Setup runs
 * connect, then onConnectionStateChange, then service discovery, then three queued descriptor
 * writes; serial writes are accepted only after the last of those completes. The firmware path
 * runs startFirmwareUpdate, then handleImageHeader on the device's header notification, then
 * startOad, then one handleOadBlock per block request. Results reach clients only as broadcast
 * intents with bare action strings, plus the polled getConnectionStatus and getOadState.
 */
package com.belrero.roverble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

//
//  BLE Service for SerialBLE Service and OAD
//
public class SerialBLEService extends Service {
    /**
     * Set in onCreate; stays null when the system has no Bluetooth manager or adapter, and connect
     * then fails at once.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current GATT client: created in the task that connect posts, reused by ReconnectTask, and
     * released and nulled by closeGatt.
     */
    private BluetoothGatt bluetoothGatt;
    // Device Information Service UUID
    private UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private UUID serialServiceUuid = UUID.fromString("f0005450-0451-4000-b000-000000000000");
    /**
     * Device-to-phone channel: its notifications are unpacked into rxBuffer by
     * onCharacteristicChanged.
     */
    private UUID txCharUuid = UUID.fromString("f0005451-0451-4000-b000-000000000000");
    /**
     * Phone-to-device channel: sendFullPackets and sendPendingData write their packets here.
     */
    private UUID rxCharUuid = UUID.fromString("f0005452-0451-4000-b000-000000000000");
    /**
     * Its notifications only raise ACTION_NEW_CONFIG; onServicesDiscovered queues no subscription
     * for it.
     */
    private UUID controlCharUuid = UUID.fromString("f0005453-0451-4000-b000-000000000000");
    /**
     * The standard Client Characteristic Configuration Descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications.
     */
    private UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set by onServicesDiscovered; the callbacks match incoming characteristics against these by
     * reference, not by UUID.
     */
    BluetoothGattCharacteristic txCharacteristic;
    BluetoothGattCharacteristic rxCharacteristic;
    BluetoothGattCharacteristic controlCharacteristic;
    // connection states
    private int connectionState = 0; // 0: disconnected; 1: connecting; 2: connected
    private int discoveryState = 0; // 0: undetermined; 1: discovering; 2: discovered
    // bits set as notifications get enabled
    private int notifyMask = 0;
    // state for reconnect functionality
    private boolean autoReconnect = false;
    /**
     * Wait between a disconnection and the ReconnectTask attempt.
     */
    private int reconnectDelayMs = 2000;
    /**
     * One shared instance, so handler.removeCallbacks in closeGatt and disconnect can cancel a
     * pending reconnect.
     */
    private Runnable reconnectTask = new ReconnectTask();
    // OAD Service UUID
    private UUID oadServiceUuid = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    // OAD Image Identify UUID
    private UUID oadIdCharUuid = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    // OAD Image Block Request UUID
    private UUID oadBlockCharUuid = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    // the length of OAD Image Header
    private final static int IMG_HEADER_LEN = 8;
    // Images to be sent to the device
    private InputStream primaryImageStream;
    /**
     * Both are kept until a header arrives; handleImageHeader reads and closes only the one chosen
     * by the device's image type.
     */
    private InputStream secondaryImageStream;
    // Firmware buffer used by the image header processing
    private byte[] firmwareBuffer = new byte[0x040000];
    // OAD characteristics
    BluetoothGattCharacteristic oadIdCharacteristic;
    /**
     * oadId carries image headers in both directions; oadBlock brings block requests in and
     * carries block data out.
     */
    BluetoothGattCharacteristic oadBlockCharacteristic;
    // Utility object to serialize characteristic writes and reads
    private CommandQueue commandQueue = new CommandQueue();
    // Ring buffer objects for receiving and transmitting serial data
    private RingBuffer rxBuffer = new RingBuffer(1024);
    /**
     * rxBuffer is filled by notifications and drained by clients through getRxBuffer; txBuffer is
     * filled by enqueueBytes and drained into packets.
     */
    private RingBuffer txBuffer = new RingBuffer(1024);


    /**
     * Notifications are routed by comparing the characteristic with the cached fields. Each
     * completion callback checks the status, then dequeues the head command and checks that it has
     * the expected type and object. A failure status or mismatch goes to reportError, which clears
     * the whole queue.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic == txCharacteristic) {

                byte[] data = characteristic.getValue();
                if (data == null || data.length == 0) {
                    return;
                }

                // The first byte is the payload length, capped by what actually arrived: {5, a, b,
                // c} gives min(5, 3) = 3 bytes. A negative first byte gives a negative count and
                // nothing is stored.
                int count = Math.min(data[0], data.length - 1);
                for (int i = 0; i < count; ++i) {
                    rxBuffer.write(data[i + 1]);
                }

                // Clients take the new bytes from getRxBuffer after this broadcast.
                broadcast("com.belrero.roverble.ACTION_NEW_DATA");

            } else if (characteristic == controlCharacteristic) {

                broadcast("com.belrero.roverble.ACTION_NEW_CONFIG");

            } else if (characteristic == oadIdCharacteristic) {

                handleImageHeader(characteristic.getValue());

            } else if (characteristic == oadBlockCharacteristic) {

                // Each notification here is one block request from the device.
                handleOadBlock(characteristic.getValue());

            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // reportError clears the queue, so the failed command and everything queued behind it
            // is dropped.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportError("com.belrero.roverble.ACTION_ERROR_CHAR");
                return;
            }

            // dequeue also issues the next command before the checks below run.
            GattCommand cmd = commandQueue.dequeue();
            if (!(cmd instanceof CharacteristicRead)) {
                reportError("com.belrero.roverble.ACTION_ERROR_CMD");
                return;
            }

            // Identity comparison: the callback must carry the same object the command was issued
            // with.
            if (((CharacteristicRead) cmd).characteristic != characteristic) {
                reportError("com.belrero.roverble.ACTION_ERROR_CALLBACK");
                return;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportError("com.belrero.roverble.ACTION_ERROR_CHAR");
                return;
            }

            GattCommand cmd = commandQueue.dequeue();
            if (!(cmd instanceof CharacteristicWrite)) {
                reportError("com.belrero.roverble.ACTION_ERROR_CMD");
                return;
            }

            if (((CharacteristicWrite) cmd).characteristic != characteristic) {
                reportError("com.belrero.roverble.ACTION_ERROR_CALLBACK");
                return;
            }
        }

        // resetState runs on every state change, so queued commands and OAD progress never carry
        // over a connection change.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // reset state before handling the new connection state
            resetState();

            // CONNECTED
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics exist only after discovery, so discovery starts as soon as the
                // link is up.
                connectionState = 2;
                discoveryState = 0;
                notifyMask = 0;

                // False means discovery could not be started; otherwise the result arrives in
                // onServicesDiscovered.
                if (!bluetoothGatt.discoverServices()) {
                    reportError("com.belrero.roverble.ACTION_ERROR_DISCOVERY");
                }
                // DISCONNECTED
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect notifies clients and may queue a reconnect if autoReconnect
                // is on.
                connectionState = 0;
                discoveryState = 0;
                broadcast("com.belrero.roverble.ACTION_CONNECTION");
                scheduleReconnect();
            }
            // other errors
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any failure status counts as a lost link, whatever newState says; the two
                // branches above require success, so they never run together with this one.
                connectionState = 0;
                discoveryState = 0;
                broadcast("com.belrero.roverble.ACTION_CONNECTION");
                scheduleReconnect();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportError("com.belrero.roverble.ACTION_ERROR_DESC");
                return;
            }

            GattCommand cmd = commandQueue.dequeue();
            if (!(cmd instanceof DescriptorRead)) {
                reportError("com.belrero.roverble.ACTION_ERROR_CMD");
                return;
            }

            if (((DescriptorRead) cmd).descriptor != descriptor) {
                reportError("com.belrero.roverble.ACTION_ERROR_CALLBACK");
                return;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportError("com.belrero.roverble.ACTION_ERROR_DESC");
                return;
            }

            GattCommand cmd = commandQueue.dequeue();
            if (!(cmd instanceof DescriptorWrite)) {
                reportError("com.belrero.roverble.ACTION_ERROR_CMD");
                return;
            }

            if (((DescriptorWrite) cmd).descriptor != descriptor) {
                reportError("com.belrero.roverble.ACTION_ERROR_CALLBACK");
                return;
            }

            // Each completed subscription sets its own bit: tx 0x01, control 0x02, oadId 0x04,
            // oadBlock 0x08.
            if (descriptor.getCharacteristic() == txCharacteristic) {
                notifyMask |= 0x01;
            }
            if (descriptor.getCharacteristic() == controlCharacteristic) {
                notifyMask |= 0x02;
            }
            if (descriptor.getCharacteristic() == oadIdCharacteristic) {
                notifyMask |= 0x04;
            }
            if (descriptor.getCharacteristic() == oadBlockCharacteristic) {
                notifyMask |= 0x08;
            }

            // handle successfully notifying each characteristic
            if (notifyMask == 0x0D) {
                // 0x0D is 0x01 | 0x04 | 0x08, the three descriptors queued by
                // onServicesDiscovered. Only when the last of them is written does discoveryState
                // become 2, which enableBytes-style calls and getConnectionStatus treat as ready.
                discoveryState = 2;
                broadcast("com.belrero.roverble.ACTION_CONNECTION");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (discoveryState != 0) {
                discoveryState = 1;
            }

            // handle discovery errors
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Each check below stops setup at the first missing item and reports it through
                // reportMissing.
                reportError("com.belrero.roverble.ACTION_ERROR_DISCOVERY");
                return;
            }

            // check SerialBLE Service
            BluetoothGattService serialBLEService = gatt.getService(serialServiceUuid);
            // handle errors of missing SerialBLE Service
            if (serialBLEService == null) {
                reportMissing("com.belrero.roverble.ACTION_SERIALBLESERVICE_MISSING");
                return;
            }
            // get characteristics references
            txCharacteristic = serialBLEService.getCharacteristic(txCharUuid);
            // getCharacteristic returns null when the device lacks that UUID, which the checks
            // below catch.
            rxCharacteristic = serialBLEService.getCharacteristic(rxCharUuid);
            controlCharacteristic = serialBLEService.getCharacteristic(controlCharUuid);

            // check characteristics
            if (txCharacteristic == null) {
                reportMissing("com.belrero.roverble.ACTION_INVALID_SERIALBLETXCHARA_MISSING");
                return;
            }
            if (rxCharacteristic == null) {
                reportMissing("com.belrero.roverble.ACTION_INVALID_SERIALBLERXCHARA_MISSING");
                return;
            }
            if (controlCharacteristic == null) {
                reportMissing("com.belrero.roverble.ACTION_INVALID_SERIALBLECTRLCHARA_MISSING");
                return;
            }

            // check OAD Service
            BluetoothGattService oadService = gatt.getService(oadServiceUuid);
            // handle errors of missing OAD Service
            if (oadService == null) {
                reportMissing("com.belrero.roverble.ACTION_INVALID_OADSERVICE_MISSING");
                return;
            }
            // get oad characteristic references
            oadIdCharacteristic = oadService.getCharacteristic(oadIdCharUuid);
            // Both OAD characteristics are required even for plain serial use; setup stops without
            // them.
            oadBlockCharacteristic = oadService.getCharacteristic(oadBlockCharUuid);

            // check oad characteristic
            if (oadIdCharacteristic == null) {
                reportMissing("com.belrero.roverble.ACTION_INVALID_OADIDCHARA_MISSING");
                return;
            }
            if (oadBlockCharacteristic == null) {
                reportMissing("com.belrero.roverble.ACTION_INVALID_OADBLOCKCHARA_MISSING");
                return;
            }

            // indicate that setup has now begun
            discoveryState = 1;

            // enable notifications for the characteristics
            if (!bluetoothGatt.setCharacteristicNotification(txCharacteristic, true)) {
                // setCharacteristicNotification only enables local delivery; the descriptor write
                // queued below tells the device to send.
                reportError("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
                return;
            }

            BluetoothGattDescriptor descriptor = txCharacteristic.getDescriptor(clientConfigDescriptorUuid);
            if (descriptor == null) {
                reportError("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
                return;
            }

            // Enqueuing issues this write at once if the queue is idle; the next two wait until
            // onDescriptorWrite dequeues.
            commandQueue.enqueue(new DescriptorWrite(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));

            // enable notification for OAD Image Identify Characteristic
            if (!bluetoothGatt.setCharacteristicNotification(oadIdCharacteristic, true)) {
                reportError("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
                return;
            }

            BluetoothGattDescriptor oadIdDescriptor = oadIdCharacteristic.getDescriptor(clientConfigDescriptorUuid);
            if (oadIdDescriptor == null) {
                reportError("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
                return;
            }

            commandQueue.enqueue(new DescriptorWrite(oadIdDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));

            // enable notification for OAD Block Request Characteristic
            if (!bluetoothGatt.setCharacteristicNotification(oadBlockCharacteristic, true)) {
                reportError("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
                return;
            }

            BluetoothGattDescriptor oadBlockDescriptor = oadBlockCharacteristic.getDescriptor(clientConfigDescriptorUuid);
            if (oadBlockDescriptor == null) {
                reportError("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
                return;
            }

            commandQueue.enqueue(new DescriptorWrite(oadBlockDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));


        }
    };

    // broadcast an error and reset the state
    private void reportError(String action) {
        // Broadcasting first lets the client see the reason before resetState drops back to
        // disconnected.
        broadcast(action);
        resetState();
    }

    // handle missing service or characteristics
    private void reportMissing(String action) {
        // Same effect as reportError, kept separate so missing-service and missing-characteristic
        // actions have their own path.
        broadcast(action);
        resetState();
    }

    // just send a broadcast intent with only an action string
    private void broadcast(String action) {
        // Delivered to any receiver registered for the action; the intent carries no extras.
        sendBroadcast(new Intent(action));
    }

    // if auto reconnect is enabled, start a delayed task to reconnect
    private void scheduleReconnect() {
        // autoReconnect is set by connect and by handleOadBlock at the end of a transfer, and
        // cleared by disconnect.
        if (autoReconnect) {
            handler.postDelayed(reconnectTask, reconnectDelayMs);
            // Clients see "connecting" during the delay, not "disconnected".
            connectionState = 1;
            broadcast("com.belrero.roverble.ACTION_CONNECTION");
        }
    }

    // reset BLE state
    void resetState() {
        // bluetoothGatt, autoReconnect, the cached characteristics, both ring buffers and the
        // image streams are left as they are.
        connectionState = 0;
        discoveryState = 0;
        notifyMask = 0;

        // Clearing also resets busy, so the next enqueue is issued at once.
        commandQueue.clear();

        // Any transfer in progress is abandoned; oadProgressTask stops itself at its next tick
        // because state is no longer 3.
        oadState.state = 0;
        oadState.bytesWritten = 0;
        oadState.totalBytes = 0;
    }

    // local binder and instance
    public class LocalBinder extends Binder {
        /**
         * Lets a client bound through onBind call this service's methods directly.
         */
        SerialBLEService getService() {
            return SerialBLEService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    // stop reconnecting and release the GATT client
    public void closeGatt() {
        // The pending reconnect is removed first, so ReconnectTask cannot run against the nulled
        // client.
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
        }
        if (bluetoothGatt == null) {
            return;
        }
        // After closing, only connect creates a new client; ReconnectTask cannot reuse this one.
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public static class ConnectionStatus {
        /**
         * 0 disconnected, 1 connecting or setting up, 2 ready, as filled in by
         * getConnectionStatus.
         */
        public int code = 0;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof ConnectionStatus)) {
                return false;
            } else {
                if (this.code != ((ConnectionStatus)o).code) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Posted 100 ms after each sendFullPackets call to flush a partial packet.
     */
    private Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendPendingData();
        }
    };

    // handler for delayed tasks
    private Handler handler = new Handler();

    /**
     * Needs setup to have finished, since the write below uses oadIdCharacteristic.
     */
    public void startFirmwareUpdate(InputStream primaryInputStream, InputStream secondaryInputStream) {
        // cache two down-level images
        primaryImageStream = primaryInputStream;
        // The streams are only cached here; nothing is read until the device's header arrives.
        secondaryImageStream = secondaryInputStream;

        // start loading
        oadState.state = 1;

        // send command to get the image header
        byte[] buffer = new byte[IMG_HEADER_LEN];
        for (int i = 0; i < IMG_HEADER_LEN; i++) {
            buffer[i] = 0;
        }
        // Eight zero bytes on oadId; the device's image header is expected back as an oadId
        // notification handled by handleImageHeader.
        commandQueue.enqueue(new CharacteristicWrite(oadIdCharacteristic, buffer));
    }

    // parse the image header when it arrives
    // prepare for the image identification
    public void handleImageHeader(byte[] data) {
        // Header notifications that arrive without a pending startFirmwareUpdate are ignored.
        if (primaryImageStream == null || secondaryImageStream == null) {
            return;
        }
        // An 8-byte header is needed to read version, length and uid.
        if (data == null || data.length < IMG_HEADER_LEN) {
            return;
        }
        // parse received image header
        receivedHeader.imageVersion = (short) ((data[1] << 8) + (data[0] & 0xFF));
        // Little-endian 16-bit fields: bytes {0x03, 0x00} give version 3; bit 0 set makes
        // imageType 1 and the version number 3 >> 1 = 1.
        receivedHeader.imageLength = (short) ((data[3] << 8) + (data[2] & 0xFF));
        System.arraycopy(data, 4, receivedHeader.uid, 0, 4);
        // Bit 0 of the version is the image type; the remaining bits are the version number.
        receivedHeader.imageType = ((receivedHeader.imageVersion & 0x01) == 0x01) ? 1 : 0;

        // cache an download-level image according to the received image
        InputStream target;
        // The device's type picks the stream: type 0 selects the secondary image, type 1 the
        // primary.
        if (receivedHeader.imageType == 0) {
            target = secondaryImageStream;
        } else {
            target = primaryImageStream;
        }

        try {
            int count = 0, n;
            // Reads until firmwareBuffer's 0x040000 (262144) bytes are full or read returns 0 or
            // -1 at end of stream.
            while (count < firmwareBuffer.length && (n = target.read(firmwareBuffer, count, firmwareBuffer.length - count)) > 0)
                count += n;
            target.close();
        } catch (IOException e) {
            // A read failure abandons the update with state 0 and ACTION_OAD_ERROR.
            onOadError();
            return;
        }

        // parse the image header of the target image and store it in the stored header
        storedHeader.imageVersion = (short) ((firmwareBuffer[4 + 1] << 8) + (firmwareBuffer[4] & 0xFF));
        // The image's own header starts at offset 4: version at 4-5, length at 6-7, uid at 8-11,
        // in the same little-endian layout as the device's.
        storedHeader.imageLength = (short) ((firmwareBuffer[6 + 1] << 8) + (firmwareBuffer[6] & 0xFF));
        System.arraycopy(firmwareBuffer, 4 + 4, storedHeader.uid, 0, 4);
        storedHeader.imageType = ((storedHeader.imageVersion & 0x01) == 0x01) ? 1 : 0;

        // target image and received image should be different image types
        if (receivedHeader.imageType == storedHeader.imageType) {
            // The chosen image must be of the other type than the one the device runs.
            onOadError();
            return;
        }

        // if the firmware received is the newer firmware,
        // it is not necessary to update the firmware
        int receivedImageVersion = receivedHeader.imageVersion >> 1;
        // Example: received 0x0005 gives 2, stored 0x0006 gives 3; 3 > 2, so state becomes 2 and
        // startOad may proceed.
        int storedImageVersion = storedHeader.imageVersion >> 1;
        // An equal version also counts as no update needed.
        if (storedImageVersion <= receivedImageVersion) {
            // no need to update the image
            oadState.state = 4;
        } else {
            // start updating for image identification
            oadState.state = 2;
        }

        // Clients then read getOadState: 2 means startOad can be called, 4 means the device
        // already has this version or newer.
        broadcast("com.belrero.reverblo.ACTION_OAD");
    }


    // OAD variables
    // Number of bytes in one block or one firmware packet
    static final int BLOCK_SIZE = 16;

    // OAD state and progress
    public static class OadState {
        /**
         * 0 idle, cancelled or failed; 1 header requested; 2 update ready; 3 blocks being sent; 4
         * no update needed.
         */
        public int state;

        /**
         * End of the highest block requested so far. It never decreases, so re-requested blocks do
         * not move progress back.
         */
        public int bytesWritten;

        /**
         * Image size in bytes, set by startOad from the stored header.
         */
        public int totalBytes;

        /**
         * Bytes sent during the last whole second, for showing a transfer rate.
         */
        public int lastReported;

        /**
         * Running count since the last progress tick; oadProgressTask moves it into lastReported
         * and zeroes it.
         */
        private int bytesSent;


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof OadState)) {
                return false;
            } else {
                if (this.state != ((OadState)o).state) {
                    return false;
                } else if (this.bytesWritten != ((OadState)o).bytesWritten) {
                    return false;
                } else if (this.totalBytes != ((OadState)o).totalBytes) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }


    /**
     * getOadState returns this object itself, so callers see its values change live.
     */
    OadState oadState = new OadState();

    private Runnable oadProgressTask = new Runnable() {
        @Override
        public void run() {
            // send timed notifications every second for OAD so
            // the user knows firmware is being uploaded
            oadState.lastReported = oadState.bytesSent;
            // Zeroing starts the next one-second window.
            oadState.bytesSent = 0;
            // The task reposts itself only while blocks are being sent; any other state ends the
            // chain.
            if (oadState.state == 3) {
                // keep going
                handler.postDelayed(oadProgressTask, 1000);
            } else {
                // After a transfer ends, the rate reads 0.
                oadState.lastReported = 0;
            }
            // notify UI
            broadcast("com.belrero.reverblo.ACTION_OAD");
        }
    };

    /**
     * Returns true once the attempt is scheduled, not when connected; the outcome arrives as
     * ACTION_CONNECTION broadcasts.
     */
    public boolean connect(final String deviceAddress) {
        resetState();

        // Fails with ACTION_CONNECT_FAIL when onCreate found no adapter or no address was given.
        if (bluetoothAdapter == null || deviceAddress == null) {
            broadcast("com.belrero.reverble.ACTION_CONNECT_FAIL");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            broadcast("com.belrero.reverble.ACTION_CONNECT_FAIL");
            return false;
        }

        // do the actual connection
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do the actual connection, releasing any earlier GATT client first
                closeGatt();
                // autoConnect false asks for a direct attempt; success or failure comes back
                // through onConnectionStateChange.
                bluetoothGatt = device.connectGatt(getApplicationContext(), false, gattCallback);

                // autoReconnect enabled
                autoReconnect = true;

                // Update the BLE state and UI
                connectionState = 1;
                // connectionState 1 makes getConnectionStatus report 1 until the callback moves it
                // on.
                broadcast("com.belrero.roverble.ACTION_CONNECTION");
            }
        });
        return true;
    }

    public boolean writeBytes(byte[] data) {
        // Passes the whole array; the rules of enqueueBytes apply.
        return enqueueBytes(data, data.length);
    }

    /**
     * len must not exceed data.length. Until setup completes, pending bytes are dropped and false
     * is returned; queued commands are dropped only while not connected, so the setup's own
     * descriptor writes go on. The method also returns false when txBuffer.write refuses a byte,
     * and bytes accepted before that stay queued.
     */
    public boolean enqueueBytes(byte[] data, int len) {
        if (discoveryState != 2) {
            txBuffer.clear();
            if (connectionState != 2)
                commandQueue.clear();
            return false;
        }

        boolean success = true;
        // Stops at the first refused byte; bytes accepted before it are still sent.
        for (int i = 0; i < len; ++i) {
            success = txBuffer.write(data[i]);
            if (!success) {
                break;
            }
        }

        // Full packets go out now; the remainder waits for sendTask.
        sendFullPackets();

        return success;
    }

    /**
     * Reuses the existing bluetoothGatt through connect() instead of creating a new client.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // autoReconnect is checked again when the task runs.
            if (autoReconnect) {
                bluetoothGatt.connect();
                connectionState = 1;
                broadcast("com.belrero.roverble.ACTION_CONNECTION");
            }
        }
    }

    public void disconnect() {
        // Nothing to do when there is no adapter or no client.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }

        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
        }

        // With this cleared, the disconnection callback's scheduleReconnect does nothing.
        autoReconnect = false;

        bluetoothGatt.disconnect();
        // State is reset at once rather than waiting for the disconnection callback.
        resetState();
    }

    public ConnectionStatus getConnectionStatus() {
        ConnectionStatus status = new ConnectionStatus();

        status.code = 0;

        // Code 2 needs both a connection and completed setup; connected but still discovering or
        // subscribing reads as 1.
        switch (connectionState) {
            case 0:
                status.code = 0;
                break;
            case 1:
                status.code = 1;
                break;
            case 2:
                switch (discoveryState) {
                    case 0:
                        status.code = 1;
                        break;
                    case 1:
                        status.code = 1;
                        break;
                    case 2:
                        status.code = 2;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return status;
    }

    public OadState getOadState() {
        return oadState;
    }

    /**
     * Each packet is one count byte followed by up to 19 payload bytes.
     */
    private final static int BURST_LEN = 20;
    /**
     * Reused scratch array; CharacteristicWrite clones it, so each queued command keeps its own
     * bytes.
     */
    private byte[] packet = new byte[BURST_LEN];

    public RingBuffer getRxBuffer() {
        // Returns the live buffer that notifications write into, not a copy.
        return rxBuffer;
    }

    void onOadError() {
        // Any transfer stops; oadProgressTask ends at its next tick.
        oadState.state = 0;
        broadcast("com.belrero.reverblo.ACTION_OAD_ERROR");
    }

    // send all full packets now and the rest after a short delay
    private void sendFullPackets() {
        // Example: 45 queued bytes give two 19-byte packets now and leave 7 for sendTask.
        while (txBuffer.size() >= (BURST_LEN - 1)) {
            packet[0] = BURST_LEN - 1;

            for (int i = 0; i < BURST_LEN - 1; ++i) {
                packet[i + 1] = txBuffer.read();
            }

            commandQueue.enqueue(new CharacteristicWrite(rxCharacteristic, packet));
        }

        // Removing before posting restarts the 100 ms wait, so while writes keep coming within 100
        // ms the partial packet stays buffered.
        handler.removeCallbacks(sendTask);
        handler.postDelayed(sendTask, 100);
    }

    public void cancelOad() {
        // Only the state changes; the queued commands and the cached image stay.
        oadState.state = 0;
        broadcast("com.belrero.reverblo.ACTION_OAD");
    }

    public void startOad() {
        // Runs only after handleImageHeader found the update needed.
        if (oadState.state != 2) {
            return;
        }

        // update UI and state to be this mode
        reconnectDelayMs = 2000;
        oadState.state = 3;
        oadState.bytesWritten = 0;
        // The stored length is read unsigned and multiplied by 4: a length of 0x1000 gives 16384
        // bytes, or 1024 blocks of 16.
        oadState.totalBytes = (storedHeader.imageLength & 0xFFFF) * 4;
        oadState.lastReported = 0;
        broadcast("com.belrero.reverblo.ACTION_OAD");
        // First progress tick one second from now.
        handler.postDelayed(oadProgressTask, 1000);

        // send the image header
        byte[] buffer = new byte[IMG_HEADER_LEN];
        // Sends the image's own 8-byte header from offset 4; the device then asks for blocks
        // through oadBlock notifications.
        System.arraycopy(firmwareBuffer, 4, buffer, 0, IMG_HEADER_LEN);
        commandQueue.enqueue(new CharacteristicWrite(oadIdCharacteristic, buffer));
    }

    public void sendPendingData() {
        // Same guard as enqueueBytes: nothing is sent until setup is complete.
        if (discoveryState != 2) {
            txBuffer.clear();
            if (connectionState != 2)
                commandQueue.clear();
            return;
        }

        // With an empty buffer, no empty packet is written.
        if (txBuffer.isEmpty()) {
            return;
        }

        while (txBuffer.size() >= (BURST_LEN - 1)) {
            packet[0] = BURST_LEN - 1;

            for (int i = 0; i < BURST_LEN - 1; ++i) {
                packet[i + 1] = txBuffer.read();
            }

            commandQueue.enqueue(new CharacteristicWrite(rxCharacteristic, packet));
        }

        // What remains is fewer than 19 bytes, so one packet holds it; byte 0 tells how many of
        // the following bytes are payload.
        packet[0] = (byte) txBuffer.size();
        for (int i = 0; i < packet[0]; ++i) {
            packet[i + 1] = txBuffer.read();
        }

        // The full 20-byte array is written.
        commandQueue.enqueue(new CharacteristicWrite(rxCharacteristic, packet));
    }

    void handleOadBlock(byte[] data) {
        // Block requests count only while a transfer is running.
        if (oadState.state != 3) {
            return;
        }
        // Two bytes hold the block number.
        if (data == null || data.length < 2) {
            return;
        }

        // update our status with the requested block number
        int blkRequest = BLOCK_SIZE * ((data[1] << 8) + (data[0] & 0xFF));
        // Example: bytes {0x02, 0x01} give block 0x0102 = 258 and offset 4128. The upper bound
        // 262144 - 16 = 262128 keeps the 16-byte copy inside firmwareBuffer; a high byte with its
        // top bit set sign-extends to a negative offset, which is rejected.
        if (blkRequest < 0 || blkRequest > firmwareBuffer.length - BLOCK_SIZE) {
            return;
        }
        // Progress only moves forward, to the end of the highest block requested.
        if (blkRequest + BLOCK_SIZE > oadState.bytesWritten) {
            oadState.bytesWritten = blkRequest + BLOCK_SIZE;
        }

        // Progress is broadcast for every request; when bytesWritten reaches totalBytes,
        // autoReconnect is turned on so a later disconnection schedules a reconnect.
        broadcast("com.belrero.reverblo.ACTION_OAD");

        // Check if done
        if (oadState.bytesWritten == oadState.totalBytes) {
            // Set once the last block is requested.
            autoReconnect = true;
        }

        // send packet
        byte[] buffer = new byte[2 + BLOCK_SIZE];
        // Reply layout: the two block-number bytes echoed, then 16 image bytes, 18 in all.
        buffer[0] = data[0];
        buffer[1] = data[1];
        System.arraycopy(firmwareBuffer, blkRequest, buffer, 2, BLOCK_SIZE);

        commandQueue.enqueue(new CharacteristicWrite(oadBlockCharacteristic, buffer));
        // Counted toward the per-second rate that oadProgressTask reports.
        oadState.bytesSent += BLOCK_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder.
        return binder;
    }

    @Override
    public void onCreate() {
        // get bluetooth manager
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // An early return leaves bluetoothAdapter null, so connect later fails with
        // ACTION_CONNECT_FAIL.
        if (bluetoothManager == null) {
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }

        // Starts from disconnected, an empty queue and idle OAD state.
        resetState();
    }

    @Override
    public void onDestroy() {
        // Drops any pending reconnect and releases the GATT client.
        closeGatt();
    }

    @Override
    public boolean onUnbind(Intent intent){
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called such that resources are cleaned up properly.
        closeGatt();
        // Unbinding also closes the client, so rebinding needs a new connect.
        return super.onUnbind(intent);
    }

    //----------------------------OAD--------------------------------//
    //--------------------------Image Type---------------------------//
    private class ImageHeader {
        /**
         * Bit 0 is the image type and the rest is the version number.
         */
        short imageVersion;
        /**
         * Unsigned after masking; startOad multiplies it by 4 to get bytes.
         */
        short imageLength;
        byte[] uid = new byte[4];
        /**
         * 0 or 1, taken from bit 0 of imageVersion.
         */
        int imageType;
    }

    //--------------------Received Image Header----------------------//
    private ImageHeader receivedHeader = new ImageHeader();

    //---------------------Stored Image Header-----------------------//
    private ImageHeader storedHeader = new ImageHeader();




    // Used for serializing access to Android BLE.
    private class CommandQueue {
        /**
         * While busy, the head is the command in flight; it stays queued until its callback
         * dequeues it.
         */
        private Queue<GattCommand> pending = new LinkedList<GattCommand>();
        /**
         * True from issuing a command until dequeue or clear.
         */
        private boolean busy = false;

        public synchronized boolean enqueue(GattCommand cmd) {
            // A size of 256 is still accepted, so at most 257 commands are pending.
            if (pending.size() > 256) {
                return false;
            }

            if (!pending.offer(cmd)) {
                return false;
            }

            // Issued at once when nothing is in flight.
            processQueue();

            return true;
        }

        public synchronized GattCommand dequeue() {
            GattCommand tmp = pending.poll();

            // Clearing busy before processQueue lets the next command be issued right away.
            busy = false;

            processQueue();

            return tmp;
        }

        public synchronized void processQueue() {
            if (busy) {
                return;
            }

            // peek leaves the command at the head so the callback can compare against it.
            GattCommand cmd = pending.peek();
            if (cmd == null) {
                return;
            }

            busy = true;

            boolean issued = false;
            if (cmd instanceof CharacteristicRead) {
                issued = bluetoothGatt.readCharacteristic(((CharacteristicRead) cmd).characteristic);
            } else if (cmd instanceof CharacteristicWrite) {
                CharacteristicWrite tmp = (CharacteristicWrite)cmd;
                // The value goes onto the shared characteristic object just before the write, so
                // the copy held by the command is what gets sent.
                tmp.characteristic.setValue(tmp.value);
                issued = bluetoothGatt.writeCharacteristic(tmp.characteristic);
            } else if (cmd instanceof DescriptorRead) {
                issued = bluetoothGatt.readDescriptor(((DescriptorRead) cmd).descriptor);
            } else if (cmd instanceof DescriptorWrite) {
                DescriptorWrite tmp = (DescriptorWrite)cmd;
                tmp.descriptor.setValue(tmp.value);
                issued = bluetoothGatt.writeDescriptor(tmp.descriptor);
            }
            // A refused call brings no callback, so it is reported like a failed one, which also
            // clears busy.
            if (!issued) {
                // reportError clears the queue and busy, so every later command is dropped too.
                reportError(cmd instanceof CharacteristicRead || cmd instanceof CharacteristicWrite
                        ? "com.belrero.roverble.ACTION_ERROR_CHAR" : "com.belrero.roverble.ACTION_ERROR_DESC");
            }
        }

        public synchronized void clear() {
            // Resetting busy lets the next enqueue issue without waiting for an outstanding
            // callback.
            busy = false;
            pending.clear();
        }
    }

    // Used by CommandQueue
    private class GattCommand {

    }

    // Used by CommandQueue
    private class CharacteristicRead extends GattCommand {
        public BluetoothGattCharacteristic characteristic;
        protected CharacteristicRead() {

        }
    }

    // Used by CommandQueue
    private class CharacteristicWrite extends GattCommand {
        public BluetoothGattCharacteristic characteristic;
        public byte[] value;

        public CharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            // Cloning lets callers reuse their array, as sendFullPackets does with packet.
            this.value = value.clone();
        }
    }

    // Used by CommandQueue
    private class DescriptorRead extends GattCommand {
        public BluetoothGattDescriptor descriptor;
        protected DescriptorRead() {

        }
    }

    // Used by CommandQueue
    private class DescriptorWrite extends GattCommand {
        public BluetoothGattDescriptor descriptor;
        public byte[] value;

        public DescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
            this.descriptor = descriptor;
            // Copied so that setValue never holds the shared ENABLE_NOTIFICATION_VALUE array.
            this.value = value.clone();
        }
    }
}
