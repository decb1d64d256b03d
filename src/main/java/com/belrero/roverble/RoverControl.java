/*
 * Runs the control screen for one Bluetooth LE instrument, whose address and name arrive as intent
 * extras. It binds to RoverService in onCreate, and it listens for the service's broadcasts only
 * between onResume and onPause. stateReceiver turns each broadcast action into a call on the
 * status, configuration or terminal page, or into a toast followed by refreshState. refreshState
 * copies the service's connection state, redraws the menu, the firmware page and the status text
 * from it. The firmware page is a plain inflated view that updateFwUpdatePage and
 * updateDeviceDetails rebuild from firmwareState and the three version fields. TabPagerAdapter
 * shows the four long-lived page views as tabs.
 */
package com.belrero.roverble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrero.roverble.view.SlidingTabLayout;

/**
 * Reads the "DEVICE_ADDRESS" extra in onCreate and the "DEVICE_NAME" extra on each refreshState
 * call.
 */
public class RoverControl extends Activity {

    /**
     * These three fields stay null until the service reports values, and updateDeviceDetails
     * leaves out the line for any that are still null.
     */
    String instrumentType;
    String instrumentFirmwareVersion;
    String availableFirmwareVersion;

    /**
     * Kept so the READY broadcast can start the connection once the service is prepared.
     */
    private String deviceAddress;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the command sinks,
     * refreshState and updateFwUpdatePage check it for null before reading from it.
     */
    private RoverService service;
    private String versionName;

    /**
     * Inflated in createFwUpdatePage before the pager exists, because instantiateItem hands out
     * this same view for position 3 and the update methods look up its children on every call.
     */
    private View fwUpdatePage;
    private ConsolePage terminalPage;
    private StatusPage statusPage;
    private ConfigPage configPage;

    private TextView versionView;
    private TextView stateView;

    /**
     * Local snapshot of the connection state. The switch comments give 0 and 1 as disconnected, 2
     * as connecting and 3 as connected. refreshState replaces it with the service's copy while
     * bound, so this initial object is only used before binding or after a disconnect.
     */
    RoverService.ConnectionState connectionState = new RoverService.ConnectionState();
    /**
     * Snapshot of the firmware-update state, numbered 0 to 9, which updateFwUpdatePage refreshes
     * from the service and maps to text, progress and a button action.
     */
    RoverService.UpdateState firmwareState = new RoverService.UpdateState();

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cast works only because the service returns its LocalBinder from the same
            // process.
            service = ((RoverService.LocalBinder) serviceBinder).getService();
            // Gives the terminal page the service's console output so that page shows it directly,
            // which is why CONSOLE broadcasts need no handling here.
            terminalPage.setOutputAdapter(service.getConsole());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the console and forces state 0 before refreshing. Since service is now
            // null, refreshState keeps this 0 and shows "Preparing system for connection...".
            terminalPage.setOutputAdapter(null);
            service = null;
            connectionState.state = 0;
            refreshState();
        }
    };

    /**
     * Runs from onCreateOptionsMenu and from onPrepareOptionsMenu, which invalidateOptionsMenu in
     * refreshState triggers again. Connect and disconnect are hidden in each of states 0 to 3, and
     * only state 2 puts a spinner on the refresh item. Values outside 0 to 3 leave the items as
     * inflated.
     */
    private void updateMenu(Menu menu) {
        switch (connectionState.state) {
            case 3: {
                // connected
                menu.findItem(R.id.menu_connect).setVisible(false);
                menu.findItem(R.id.menu_connect).setEnabled(false);
                menu.findItem(R.id.menu_disconnect).setVisible(false);
                menu.findItem(R.id.menu_ctrl_refresh).setActionView(null);
                break;
            }
            case 2: {
                // connecting
                menu.findItem(R.id.menu_connect).setVisible(false);
                menu.findItem(R.id.menu_connect).setEnabled(false);
                menu.findItem(R.id.menu_disconnect).setVisible(false);
                // Replaces the refresh item with an indeterminate progress view while the
                // connection attempt runs; the other states set it back to null so the spinner
                // goes away.
                menu.findItem(R.id.menu_ctrl_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
                break;
            }
            case 0:
            case 1: {
                menu.findItem(R.id.menu_connect).setVisible(false);
                menu.findItem(R.id.menu_connect).setEnabled(false);
                menu.findItem(R.id.menu_disconnect).setVisible(false);
                menu.findItem(R.id.menu_ctrl_refresh).setActionView(null);
                break;
            }
        }
    }
    /**
     * Lists every action stateReceiver compares against; an action left out here is never
     * delivered to the receiver. A new filter is built on each onResume.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_CONNECTION");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_UPDATE");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_READY");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_CONSOLE");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_CONN_FAIL");
        intentFilter.addAction("com.belrero.roverble.ACTION_ERROR_DISCOVERY");
        intentFilter.addAction("com.belrero.roverble.ACTION_ERROR_CHAR");
        intentFilter.addAction("com.belrero.roverble.ACTION_ERROR_DESC");
        intentFilter.addAction("com.belrero.roverble.ACTION_ERROR_CMD");
        intentFilter.addAction("com.belrero.roverble.ACTION_ERROR_CALLBACK");
        intentFilter.addAction("com.belrero.roverble.ACTION_ERROR_NOTIFICATION");
        intentFilter.addAction("com.belrero.roverble.ACTION_SERIALBLESERVICE_MISSING");
        intentFilter.addAction("com.belrero.roverble.ACTION_INVALID_SERIALBLETXCHARA_MISSING");
        intentFilter.addAction("com.belrero.roverble.ACTION_INVALID_SERIALBLERXCHARA_MISSING");
        intentFilter.addAction("com.belrero.roverble.ACTION_INVALID_SERIALBLECTRLCHARA_MISSING");
        intentFilter.addAction("com.belrero.roverble.ACTION_INVALID_OADSERVICE_MISSING");
        intentFilter.addAction("com.belrero.roverble.ACTION_INVALID_OADIDCHARA_MISSING");
        intentFilter.addAction("com.belrero.roverble.ACTION_INVALID_OADBLOCKCHARA_MISSING");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_DEVICE");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_BATTERY");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_VOLTS");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_GPS");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_SATCOM");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_TIME");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_NEWINFO_TABLE_TIMER");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SYSTEM_IS_SHUTDOWN");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER1");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER2");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER3");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER4");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER5");
        intentFilter.addAction("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER6");
        return intentFilter;
    }

    /**
     * A null text leaves the label showing whatever it showed before.
     */
    private void setStateText(final String text) {
        if (text != null) {
            stateView.setText(text);
        }
    }
    /**
     * With an app_name of "Rover" and a text of "1.4" this shows "Rover v1.4"; a null text is
     * formatted as "null", giving "Rover vnull".
     */
    private void setVersionText(final String text) {
        versionView.setText(String.format("%s v%s", getString(R.string.app_name), text));
    }

    /**
     * Branches that set errorText, and the CONNECTION branch, fall through to the toast and to
     * refreshState at the end. Every other branch does its own work and returns early, so it does
     * not re-read the connection state. Unmatched actions also return without doing anything.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            int duration = Toast.LENGTH_SHORT;
            String errorText = null;

            // CONNECTION changes only the connection state, so this branch relies on the
            // refreshState call after the chain.
            if ("com.belrero.roverble.ROVERSERVICE_CONNECTION".equals(action)) {
                // only the state refresh below is needed
            } else if ("com.belrero.roverble.ACTION_SERIALBLESERVICE_MISSING".equals(action)) {
                // A missing service or characteristic means the device lacks the expected profile;
                // these use the default short toast, then refresh the state.
                errorText = "Invalid Device\n" + "Serial Service Missing";

            } else if ("com.belrero.roverble.ACTION_INVALID_SERIALBLETXCHARA_MISSING".equals(action)) {
                errorText = "Invalid Device\n" + "Serial TX Characteristic Missing";

            } else if ("com.belrero.roverble.ACTION_INVALID_SERIALBLERXCHARA_MISSING".equals(action)) {
                errorText = "Invalid Device\n" + "Serial RX Characteristic Missing";

            } else if ("com.belrero.roverble.ACTION_INVALID_SERIALBLECTRLCHARA_MISSING".equals(action)) {
                errorText = "Invalid Device\n" + "Serial CTRL Characteristic Missing";

            } else if ("com.belrero.roverble.ACTION_INVALID_OADSERVICE_MISSING".equals(action)) {
                errorText = "Invalid Device\n" + "OAD Service Missing";

            } else if ("com.belrero.roverble.ACTION_INVALID_OADIDCHARA_MISSING".equals(action)) {
                errorText = "Invalid Device\n" + "OAD ID Characteristic Missing";

            } else if ("com.belrero.roverble.ACTION_INVALID_OADBLOCKCHARA_MISSING".equals(action)) {
                errorText = "Invalid Device\n" + "OAD Block Characteristic Missing";

            } else if ("com.belrero.roverble.ROVERSERVICE_UPDATE".equals(action)) {
                // Redraws the firmware page from the service's update state and then records
                // service.version as the available version. Because this branch returns early,
                // updateFwUpdatePage judges "connected" by the last stored connectionState.
                updateFwUpdatePage();
                setAvailableFirmwareVersion(service.version);
                return;

            } else if ("com.belrero.roverble.ROVERSERVICE_READY".equals(action)) {
                // The service signals it is ready before any connect call is made; the result of
                // the attempt comes back later as a CONNECTION or CONN_FAIL broadcast.
                service.connect(deviceAddress);
                return;

            } else if ("com.belrero.roverble.ROVERSERVICE_CONSOLE".equals(action)) {
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_CONN_FAIL".equals(action)) {
                // The failure only shows a long toast; it returns before refreshState, so the
                // state labels stay as they were.
                Toast.makeText(context, "Unable to connect.\nDevice may be out of range.", Toast.LENGTH_LONG).show();
                return;
            } else if ("com.belrero.roverble.ACTION_ERROR_DISCOVERY".equals(action)) {
                // Link-level errors use a long toast, because their text is longer and suggests
                // what to check.
                errorText = "Connection Error\n" + "Could not find BLE Services";
                duration = Toast.LENGTH_LONG;
            } else if ("com.belrero.roverble.ACTION_ERROR_CHAR".equals(action)) {
                errorText = "Connection Error\n" + "Device has reset or shared antenna is in use";
                duration = Toast.LENGTH_LONG;
            } else if ("com.belrero.roverble.ACTION_ERROR_DESC".equals(action)) {
                errorText = "Connection Error\n" + "Could not R/W to a BLE Descriptor";
                duration = Toast.LENGTH_LONG;
            } else if ("com.belrero.roverble.ACTION_ERROR_CMD".equals(action)) {
                errorText = "Connection Error\n" + "Unexpected command on R/W Callback";
                duration = Toast.LENGTH_LONG;
            } else if ("com.belrero.roverble.ACTION_ERROR_CALLBACK".equals(action)) {
                errorText = "Connection Error\n" + "Unexpected parameter on R/W Callback";
                duration = Toast.LENGTH_LONG;
            } else if ("com.belrero.roverble.ROVERSERVICE_NEWINFO_DEVICE".equals(action)) {
                // Fills the status page and stores the firmware version before the type.
                // setInstrumentType rebuilds the manual text, and the "rover" case compares
                // instrumentFirmwareVersion, so the reverse order would compare against the
                // previous version.
                statusPage.showUpdateNote();
                RoverService.DeviceInfo mDeviceInfo = service.getDeviceInfo();
                statusPage.setInstrument(mDeviceInfo.model, mDeviceInfo.version, mDeviceInfo.hardware, mDeviceInfo.serialNumber, mDeviceInfo.imei);
                setInstrumentFirmwareVersion(mDeviceInfo.version);
                setInstrumentType(mDeviceInfo.model);
                // Rewrites the app-version label, using the versionName read in onCreate.
                setVersionText(versionName);
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_NEWINFO_BATTERY".equals(action)) {
                // Each NEWINFO branch below reads the service's latest snapshot for that topic and
                // passes its fields straight to the status page.
                RoverService.BatteryInfo mBatteryInfo = service.getBatteryInfo();
                statusPage.setBattery(mBatteryInfo.voltage, mBatteryInfo.tapLevel);
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_NEWINFO_VOLTS".equals(action)) {
                RoverService.VoltageInfo mVoltageInfo = service.getVoltageInfo();
                statusPage.setVoltage(mVoltageInfo.volts);
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_NEWINFO_GPS".equals(action)) {
                RoverService.GpsInfo mGpsInfo = service.getGpsInfo();
                statusPage.setGpsSignal(mGpsInfo.snr, mGpsInfo.satelliteCount, mGpsInfo.goodFixes, mGpsInfo.badFixes, mGpsInfo.totalOnTime);
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_NEWINFO_SATCOM".equals(action)) {
                RoverService.SatcomInfo mSatcomInfo = service.getSatcomInfo();
                statusPage.setIridiumSignal(mSatcomInfo.rssi);
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SYSTEM_IS_SHUTDOWN".equals(action)) {
                // The BLE link is up but the instrument reports it is powered off. The branch
                // clears the status, hides the config controls, explains the fix and stops
                // polling. It returns without refreshState, so this message stays until the next
                // refresh redraws the connected text.
                statusPage.resetBits();
                configPage.hideControls();
                statusPage.setConnection("Bluetooth: Connected",
                        "Instrument has connected, but is powered off. \n\nSend a $resetnow command via the Terminal tab to turn the instrument on.");
                service.stopSysInfoPolling();
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER1".equals(action)) {
                // The six timer actions each read their own getter, with the odd-numbered timers
                // coming from the Sbd getters and the even-numbered ones from the Gps getters. All
                // of them go through configPage.applyTimer.
                configPage.applyTimer(service.getSbdTimer1());
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER2".equals(action)) {
                configPage.applyTimer(service.getGpsTimer2());
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER3".equals(action)) {
                configPage.applyTimer(service.getSbdTimer3());
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER4".equals(action)) {
                configPage.applyTimer(service.getGpsTimer4());
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER5".equals(action)) {
                configPage.applyTimer(service.getSbdTimer5());
                return;
            } else if ("com.belrero.roverble.ROVERSERVICE_SATGPS_TIMER6".equals(action)) {
                configPage.applyTimer(service.getGpsTimer6());
                return;
            } else {
                // Any other action registered in the filter, such as one not matched above, is
                // ignored without refreshing.
                return;
            }

            // Reached only by the CONNECTION branch and the error branches; the toast shows only
            // when one of them set text.
            if (errorText != null) {
                Toast.makeText(context, errorText, duration).show();
            }
            refreshState();
        }
    };

    /**
     * Called from onResume, from the receiver and after the service disconnects. It copies the
     * service's state and redraws the menu, then updates the firmware page before the switch so
     * both views agree on the state just read. DEVICE_NAME may be null, and it is passed to the
     * status page as given.
     */
    void refreshState() {

        final Intent intent = getIntent();
        String deviceName = intent.getStringExtra("DEVICE_NAME");

        // While unbound the last stored state is kept, which is 0 both after onCreate and after a
        // disconnect.
        if (service != null) {
            connectionState = service.getConnectionState();
            invalidateOptionsMenu();
        }

        updateFwUpdatePage();

        switch (connectionState.state) {

            // Only the connected state leaves the status bits and config controls as they are, so
            // instrument data arriving by broadcast stays visible.
            case 3:
                // connected
                setStateText("Bluetooth: Connected".toUpperCase());
                statusPage.setConnection(deviceName, "If instrument is unresponsive, " +
                        "return to the main menu and try again. \n\nPower cycle Vantrel instrument if error repeats.");
                break;

            // Each non-connected case clears the status bits and hides the config controls, so
            // values from an earlier connection are not shown as current.
            case 2:
                // connecting
                setStateText("Bluetooth: Connecting...".toUpperCase());
                statusPage.resetBits();
                configPage.hideControls();
                statusPage.setConnection("Bluetooth: Connecting...",
                        "Attempting to connect to the instrument.\n\nIf no connection is established, return to the main menu and try again.");
                break;

            case 1:
                setStateText("Bluetooth: Disconnected".toUpperCase());
                statusPage.resetBits();
                configPage.hideControls();
                statusPage.setConnection("Bluetooth: Disconnected",
                        "Press Connect to attempt connection.");
                break;

            // State 0 differs from state 1 only in its hint, which says the system is still
            // preparing rather than asking the user to press Connect.
            case 0:
                setStateText("Bluetooth: Disconnected".toUpperCase());
                statusPage.resetBits();
                configPage.hideControls();
                statusPage.setConnection("Bluetooth: Disconnected",
                        "Preparing system for connection...");
                break;

            default:
                break;
        }
    }


    /**
     * Stores the version and rebuilds the details text so the "Available Firmware Version" line
     * appears.
     */
    void setAvailableFirmwareVersion(String version) {

        availableFirmwareVersion = version;
        updateDeviceDetails();
    }

    /**
     * Inflated with no parent because the pager attaches the view later in instantiateItem. The
     * button starts disabled until updateFwUpdatePage runs, and updateDeviceDetails fills the text
     * views; with all three version fields null the details text is empty.
     */
    void createFwUpdatePage() {

        LayoutInflater layoutInflater = getLayoutInflater();
        fwUpdatePage = layoutInflater.inflate(R.layout.fwupdate_page, null, false);

        Button button = fwUpdatePage.findViewById(R.id.fwupdate_button);
        button.setEnabled(false);

        updateDeviceDetails();
    }

    /**
     * Calls configPage, so it must only run after onCreate has built the pages; the receiver,
     * which calls it, is registered later, in onResume.
     */
    void setInstrumentType(String type) {

        instrumentType = type;
        updateDeviceDetails();
        configPage.setDeviceType(instrumentType);

    }

    /**
     * Shows "Not Connected" whenever connectionState is not 3, whatever the firmware state is. In
     * that case it returns before the firmware switch, so firmwareState is read but not displayed.
     */
    void updateFwUpdatePage() {

        TextView textSummary = fwUpdatePage.findViewById(R.id.fwupdate_text_brief);
        TextView textDetails = fwUpdatePage.findViewById(R.id.fwupdate_text_details);
        ProgressBar progress = fwUpdatePage.findViewById(R.id.fwupdate_progressbar);
        final Button button = fwUpdatePage.findViewById(R.id.fwupdate_button);

        if (service != null) {
            firmwareState = service.getUpdateState();
        }
        if (connectionState.state != 3) {

            textSummary.setText("Not Connected");
            textDetails.setText("");
            progress.setVisibility(View.GONE);
            button.setEnabled(false);
            button.setText(" Check Firmware ");
            // The button is disabled in this branch, so this listener only takes effect once a
            // later call enables the button without replacing the listener.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service.loadOadImages();
                }
            });
            return;
        }
        // Firmware states: 0 standing by, 1 and 5 checking, 2 a radio (OAD) update is available, 3
        // the radio is updating, 4 an instrument firmware update is available, 6 instrument
        // firmware is updating, 7 up to date, 8 error, 9 no firmware exists for this device.
        switch (firmwareState.state) {
            case 0:

                textSummary.setText("Standing By");
                textDetails.setText("Press \"Check Firmware\" to compare versions.");
                progress.setVisibility(View.GONE);
                // Case 0 is the only one that sets the button and details back to VISIBLE, which
                // matters after case 7 hides them.
                textDetails.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button.setText(" Check Firmware ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.loadOadImages();
                    }
                });
                break;

            // Nothing is clickable while checking; the button keeps the text and listener set by
            // the previous state.
            case 1:

                textSummary.setText("Checking firmware");
                textDetails.setText("");
                progress.setIndeterminate(true);
                progress.setVisibility(View.GONE);
                button.setEnabled(false);
                break;

            // Update here starts the radio update through startOad, while state 4 starts the
            // instrument update through startFirmwareUpdate.
            case 2:

                textSummary.setText("Update Available");
                textDetails.setText("Press \"Update\" to update the bluetooth radio.");
                progress.setVisibility(View.GONE);
                button.setEnabled(true);
                button.setText(" Update ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.startOad();
                    }
                });
                break;

            case 3:

                textSummary.setText("Updating");
                // With a speed of 512, an offset of 2048 and a size of 65536, this reads "Speed:
                // 512 B/s" and "Progress: 2048 of 65536 Bytes", and the bar below stands at about
                // 3 percent.
                textDetails.setText(
                        "Note: When complete, device will need to reconnect." +
                                "\nSpeed: " + String.valueOf(firmwareState.speed) + " B/s" +
                                "\nProgress: " + String.valueOf(firmwareState.offset) + " of " + String.valueOf(firmwareState.size) + " Bytes."
                );
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(false);
                // The max is set before the progress because ProgressBar clamps the progress to
                // the current max; an offset above the old max would otherwise be cut short.
                progress.setMax(firmwareState.size);
                progress.setProgress(firmwareState.offset);
                button.setEnabled(true);
                button.setText(" Stop ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.abortUpdate();
                    }
                });
                break;

            case 4:

                textSummary.setText("Update Available");
                textDetails.setText("Press \"Update\" to load in the latest firmware version. \nThe device WILL reset upon completion.");
                progress.setVisibility(View.GONE);
                button.setEnabled(true);
                button.setText(" Update ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.startFirmwareUpdate();
                    }
                });
                break;

            // Same display as state 1, but the button stays enabled as Stop so the check can be
            // aborted.
            case 5:

                textSummary.setText("Checking firmware");
                textDetails.setText("");
                progress.setIndeterminate(true);
                progress.setVisibility(View.GONE);
                button.setEnabled(true);
                button.setText(" Stop ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.abortUpdate();
                    }
                });
                break;

            // Same layout as state 3, with the button labelled Cancel Update; both call
            // abortUpdate.
            case 6:

                textSummary.setText("Updating Firmware");
                textDetails.setText(
                        "When complete, the device will reset. \nIt may take several seconds for reconnection to be successful." +
                                "\nSpeed: " + String.valueOf(firmwareState.speed) + " B/s" +
                                "\nProgress: " + String.valueOf(firmwareState.offset) + " of " + String.valueOf(firmwareState.size) + " Bytes."
                );
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(false);
                progress.setMax(firmwareState.size);
                progress.setProgress(firmwareState.offset);
                button.setEnabled(true);
                button.setText(" Cancel Update ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.abortUpdate();
                    }
                });
                break;

            // The page hides both the details and the button, so a later state other than 0 leaves
            // them hidden even while it sets their text.
            case 7:

                textSummary.setText("Firmware is up to date!");
                textDetails.setVisibility(View.GONE);
                textDetails.setText("");
                progress.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                button.setEnabled(false);
                button.setText("");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.abortUpdate();
                    }
                });
                break;

            // Progress visibility and maximum are left as the previous state set them; the button
            // offers abortUpdate to reset.
            case 8:

                textSummary.setText("Error Occurred.");
                textDetails.setText("Stop update and try again");
                progress.setProgress(8);
                button.setEnabled(true);
                button.setText(" Stop Update ");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.abortUpdate();
                    }
                });
                break;

            // The button keeps whatever text, enabled flag and listener the previous state gave
            // it.
            case 9:

                textSummary.setText("No firmware for this device");
                textDetails.setText("");
                progress.setVisibility(View.GONE);
                break;
        }
        // Logs the numeric state after each redraw, including when the page shows "Not Connected".
        Log.d("com.belrero.roverble", "fwState: " + firmwareState.state);
    }


    /**
     * Stores the version and rebuilds the details; NEWINFO_DEVICE calls this before
     * setInstrumentType.
     */
    void setInstrumentFirmwareVersion(String version) {

        instrumentFirmwareVersion = version;
        updateDeviceDetails();
    }

    /**
     * Builds up to three lines from the non-null version fields. For example, a type of "Rover"
     * and a version of "1.27-6134" with no available version give two lines, each ending in a
     * newline. The type then picks the help text shown in message_details.
     */
    void updateDeviceDetails() {
        String details = "";
        String manuals = "";
        if (instrumentType != null) {
            details += "Instrument Type: " + instrumentType + "\n";
        }
        if (instrumentFirmwareVersion != null) {
            details += "Instrument Firmware Version: " + instrumentFirmwareVersion + "\n";
        }
        if (availableFirmwareVersion != null) {
            details += "Available Firmware Version: " + availableFirmwareVersion + "\n";
        }

        TextView deviceDetails = fwUpdatePage.findViewById(R.id.device_details);
        deviceDetails.setText(details);

        if (instrumentType != null) {
            // Lower-casing lets "ROVER" and "rover" pick the same case; a type not listed leaves
            // the help text empty.
            switch (instrumentType.toLowerCase()) {

                case ("apollo_a"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("apollo"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("apollo_lv"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("apollo_rly"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("apollo-2918b"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("roverwgms"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("rover_nt"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("xmi-torch"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("xmi-relay"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                case ("xmi-2.0"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    break;

                // Adds the repair commands for this type on top of the usual rename commands.
                case ("apollo_invalid"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    manuals += "\n\"Apollo Invalid\" can be fixed with commands:" +
                            "\n$engmode 2009\n$prdct X\n" +
                            "Where: X = Apollo Type, insert the following appropriate letter:\n" +
                            "A = Standard Apollo, L = Mono, R = Relay\n\n"+
                            "Apollo will reset after these commands received.\n";
                    break;

                case ("onyxtracker"):
                    manuals += "" +
                            "\nPress the CONNECT button on Dongle after firmware update is complete to re-establish communication.\n\n" +
                            "Onyx trackers with build versions less than 5886 MUST be updated via serial for future BT update compatibility.\n";
                    break;

                case ("onyxpecos"):
                    manuals += "" +
                            "\nPress the CONNECT button on Dongle after firmware update is complete to re-establish communication.\n\n" +
                            "Onyx trackers with build versions less than 5886 MUST be updated via serial for future BT update compatibility.\n";
                    break;

                case ("rover"):
                    manuals += "Commands for changing the instrument's Bluetooth name:\n- $engmode 2009\n- $btname NAME\n- $btpcycle";
                    // Exact string comparison: only the version "1.27-6134" adds the
                    // factory-defaults note.
                    if (instrumentFirmwareVersion.equals("1.27-6134")) {
                        manuals += "\nIf upgrading from build 6134, a $factorydefaults command sent from the Terminal Tab is REQUIRED after upgrading to implement changes.\n";
                    }
                    break;

                default:
                    break;
            }
        }


        // Written on every call, so the help text is cleared to an empty string while the type is
        // null or not listed.
        TextView messageDetails = fwUpdatePage.findViewById(R.id.message_details);
        messageDetails.setText(manuals);
        TextView textView = fwUpdatePage.findViewById(R.id.textViewLink);
        // Needed for links inside the manuals_link string to respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(R.string.manuals_link);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rover_control);

        final Intent intent = getIntent();
        connectionState.state = 0;
        firmwareState.state = 0;

        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        createFwUpdatePage();

        // initialize pages
        terminalPage = new ConsolePage(this, new ConsolePage.CommandSink() {
            @Override
            public void send(String text) {
                if (service != null) {
                    service.sendCommand(text);
                }
            }
        });
        statusPage = new StatusPage(this);
        configPage = new ConfigPage(this, new ConfigPage.CommandListener() {
            @Override
            public void send(String text) {
                if (service != null) {
                    service.sendCommand(text);
                }
            }
        });


        // set up pager
        final ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter reads the page fields when the pager asks for views, so those fields must be
        // assigned before this line.
        final PagerAdapter pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // set up tabs
        final SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        // The tab strip takes its labels from the adapter's getPageTitle.
        slidingTabLayout.setViewPager(viewPager);

        // AppBar setup
        getActionBar().setTitle(R.string.main_menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // bind to the service
        final Intent gattServiceIntent = new Intent(this, RoverService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected arrives
        // later on the main thread.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        // get app version string
        try {
            // If this lookup throws, the exception is swallowed and versionName stays null, which
            // setVersionText shows as "null".
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {  }

        versionView = findViewById(R.id.versionText);
        stateView = findViewById(R.id.stateText);

        // Sets the label straight away; NEWINFO_DEVICE sets it again later.
        setVersionText(versionName);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rover_control, menu);
        // Applies the current connectionState to the freshly inflated menu.
        updateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // Asks the service to drop the link before unbinding, while the reference is still
            // valid.
            service.disconnect();
        }
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // "up" button in the action bar. Treat just like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are not received; onResume calls refreshState to catch up
        // on the connection state, but missed data broadcasts are not replayed.
        unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and not in onCreate so that it pairs with the unregister call in
        // onPause.
        registerReceiver(stateReceiver, buildIntentFilter());

        // Re-reads the state after the receiver was off, so changes made while paused are shown.
        refreshState();
    }

    /**
     * Serves four fixed positions: status, configuration, terminal and firmware. The page views
     * belong to the activity and are reused, so destroyItem only detaches a view, and
     * instantiateItem can attach the same view again.
     */
    class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(final int position) {

            switch (position) {
                case 0:
                    return "Status";
                case 1:
                    return "Configuration";
                case 2:
                    return "Terminal";
                case 3:
                    return "FWUpdate";
            }
            // Positions outside 0 to 3 have no title.
            return null;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View page;
            switch (position) {
                case 0:
                    page = statusPage.getRootView();
                    break;

                case 1:
                    page = configPage.getView();
                    break;

                case 2:
                    page = terminalPage.getRootView();
                    break;

                case 3:
                    page = fwUpdatePage;
                    break;

                default:
                    return null;
            }
            // addView needs the view to have no parent; destroyItem has removed it before the
            // pager asks for it again.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the view itself as the key, so an identity check is enough.
            return object == view;
        }
    }

}
