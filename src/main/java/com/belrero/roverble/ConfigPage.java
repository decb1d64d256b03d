/*
 * Builds a settings page of six interval spinners for three timer slots, each slot pairing an SBD
 * spinner (rows 1, 3, 5) with a GPS spinner (rows 2, 4, 6). The constructor inflates the views and
 * calls hideControls, whose update button sends "$timer\r" through the CommandListener. Each
 * device reply is passed to one applyTimer overload, which reveals its row, selects the matching
 * interval and sets loaded; after that a user selection sends a command built by
 * TimerCommand.build. basicMode, compactDevice, loaded, updateCount and the selectedIndex fields
 * are shared by the applyTimer methods, the button handlers and the spinner listeners.
 */
package com.belrero.roverble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

class ConfigPage
{
    /**
     * Spinner labels for the SBD rows. Each position must match the same position in
     * shortIntervals, because the listeners turn a spinner index into a command with
     * shortIntervals[i]; both arrays hold 18 entries.
     */
    private static final String[] longIntervals = {"30 Seconds", "1 Minute", "2 Minutes", "3 Minutes", "5 Minutes", "10 Minutes",
                                                   "15 Minutes", "20 Minutes", "30 Minutes", "1 Hour", "2 Hours", "3 Hours",
                                                   "4 Hours", "6 Hours", "8 Hours", "12 Hours", "1 Day", "2 Days"};

    /**
     * Labels for the GPS rows: the SBD list with "20 Seconds" added in front, 19 entries, kept
     * parallel to shortExtendedIntervals.
     */
    private static final String[] longExtendedIntervals = {"20 Seconds", "30 Seconds", "1 Minute", "2 Minutes", "3 Minutes", "5 Minutes", "10 Minutes",
                                                   "15 Minutes", "20 Minutes", "30 Minutes", "1 Hour", "2 Hours", "3 Hours",
                                                   "4 Hours", "6 Hours", "8 Hours", "12 Hours", "1 Day", "2 Days"};

    /**
     * Short forms used both to send commands and to match replies; reply text is compared exactly,
     * so value 2 with unit "h" matches "2h" at index 10.
     */
    private static final String[] shortIntervals = {"30s", "1m", "2m", "3m", "5m", "10m", "15m", "20m", "30m", "1h", "2h", "3h",
            "4h", "6h", "8h", "12h", "1d", "2d"};

    /**
     * With "20s" at index 0, every other entry sits one place later than in shortIntervals, so
     * "5m" is index 5 here.
     */
    private static final String[] shortExtendedIntervals = {"20s", "30s", "1m", "2m", "3m", "5m", "10m", "15m", "20m", "30m", "1h", "2h",
            "3h", "4h", "6h", "8h", "12h", "1d", "2d"};

    /**
     * Every command this page produces, including the "$timer\r" requests, goes out through send.
     */
    public interface CommandListener
    {
        void send(String command);
    }

    View rootView;

    private LinearLayout timer1TitleLayout;
    private LinearLayout timer1Layout;
    private TextView system1;
    private TextView title1;
    private TextView description1;
    private Spinner spinner1;
    /**
     * Last index recorded by spinner1's listener. applyTimer calls setSelection only when the
     * reply's index differs from it; it starts at 0, so a first reply of "30s" does not reselect.
     */
    private int selectedIndex1;

    private TextView system2;
    private Spinner spinner2;
    private int selectedIndex2;

    private TextView system3;
    private TextView title3;
    private TextView description3;
    private Spinner spinner3;
    private int selectedIndex3;

    private TextView system4;
    private Spinner spinner4;
    private int selectedIndex4;

    private TextView system5;
    private TextView title5;
    private TextView description5;
    private Spinner spinner5;
    private int selectedIndex5;

    private TextView system6;
    private Spinner spinner6;
    private int selectedIndex6;

    private Button updateButton;
    private CommandListener sender;

    private Button modeButton;
    private TextView modeTitle;
    private TextView modeDetails;
    private TextView warningMessage;
    /**
     * Set by the update button and by the basic-mode handler of the mode button, cleared by the
     * advanced-mode handler. It starts false, so replies before any update press take the advanced
     * paths.
     */
    private boolean basicMode;
    /**
     * False until an applyTimer call completes, and cleared again by hideControls. While false,
     * spinner listeners record the selection and disable the spinner but send nothing.
     */
    private boolean loaded;
    /**
     * Set by setDeviceType. When true, applyTimer never fills rows 3 and 4, and the timer 1
     * section is hidden.
     */
    private boolean compactDevice;

    /**
     * Nothing resets this. For example press, reply, press, reply gives 4, so the basic-mode GPS
     * copy starts with the third press, which makes it 5.
     */
    private int updateCount = 0;

    @SuppressLint("InflateParams")
    ConfigPage(Activity owner, CommandListener sender)
    {
        LayoutInflater inflater = owner.getLayoutInflater();
        rootView = inflater.inflate(R.layout.config_page, null, false);

        timer1TitleLayout = rootView.findViewById(R.id.timer1title);
        timer1Layout = rootView.findViewById(R.id.timer1);
        title1 = rootView.findViewById(R.id.config_title1);
        description1 = rootView.findViewById(R.id.config_description1);
        system1 = rootView.findViewById(R.id.config_system1);
        spinner1 = rootView.findViewById(R.id.gps_interval_spinner1);
        // Each adapter keeps the order of its label array, so a spinner position is also an index
        // into the matching short array.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(owner, android.R.layout.simple_spinner_item);
        adapter1.addAll(longIntervals);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);

        system2 = rootView.findViewById(R.id.config_system2);
        spinner2 = rootView.findViewById(R.id.gps_interval_spinner2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(owner, android.R.layout.simple_spinner_item);
        adapter2.addAll(longExtendedIntervals);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);

        title3 = rootView.findViewById(R.id.config_title3);
        description3 = rootView.findViewById(R.id.config_description3);
        system3 = rootView.findViewById(R.id.config_system3);
        spinner3 = rootView.findViewById(R.id.gps_interval_spinner3);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(owner, android.R.layout.simple_spinner_item);
        adapter3.addAll(longIntervals);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);

        system4 = rootView.findViewById(R.id.config_system4);
        spinner4 = rootView.findViewById(R.id.gps_interval_spinner4);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(owner, android.R.layout.simple_spinner_item);
        adapter4.addAll(longExtendedIntervals);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(adapter4);

        title5 = rootView.findViewById(R.id.config_title5);
        description5 = rootView.findViewById(R.id.config_description5);
        system5 = rootView.findViewById(R.id.config_system5);
        spinner5 = rootView.findViewById(R.id.gps_interval_spinner5);
        ArrayAdapter<String> adapter5 = new ArrayAdapter<>(owner, android.R.layout.simple_spinner_item);
        adapter5.addAll(longIntervals);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner5.setAdapter(adapter5);

        system6 = rootView.findViewById(R.id.config_system6);
        spinner6 = rootView.findViewById(R.id.gps_interval_spinner6);
        ArrayAdapter<String> adapter6 = new ArrayAdapter<>(owner, android.R.layout.simple_spinner_item);
        adapter6.addAll(longExtendedIntervals);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner6.setAdapter(adapter6);

        this.sender = sender;
        updateButton = rootView.findViewById(R.id.timerupdate_button);
        modeButton = rootView.findViewById(R.id.mode_button);
        modeDetails = rootView.findViewById(R.id.mode_details);
        modeTitle = rootView.findViewById(R.id.mode_title);
        warningMessage = rootView.findViewById(R.id.warning_msg);

        // Starts with every row hidden and only the update button shown, so the device is asked
        // for its timers before any spinner can be used.
        hideControls();

        spinner1.setOnItemSelectedListener(new Interval1Listener());
        spinner3.setOnItemSelectedListener(new Interval3Listener());
        spinner5.setOnItemSelectedListener(new Interval5Listener());
        spinner2.setOnItemSelectedListener(new Interval2Listener());
        spinner4.setOnItemSelectedListener(new Interval4Listener());
        spinner6.setOnItemSelectedListener(new Interval6Listener());
    }
    
    /**
     * Returns the page to its waiting state: timer rows and mode controls hidden, only the update
     * button shown. Clearing loaded stops the listeners from sending until the next reply is
     * applied.
     */
    void hideControls()
    {
        loaded = false;
        
        title1.setVisibility(View.GONE);
        description1.setVisibility(View.GONE);
        system1.setVisibility(View.GONE);
        spinner1.setVisibility(View.GONE);
        
        system2.setVisibility(View.GONE);
        spinner2.setVisibility(View.GONE);

        title3.setVisibility(View.GONE);
        description3.setVisibility(View.GONE);
        system3.setVisibility(View.GONE);
        spinner3.setVisibility(View.GONE);

        system4.setVisibility(View.GONE);
        spinner4.setVisibility(View.GONE);

        title5.setVisibility(View.GONE);
        description5.setVisibility(View.GONE);
        system5.setVisibility(View.GONE);
        spinner5.setVisibility(View.GONE);
        
        system6.setVisibility(View.GONE);
        spinner6.setVisibility(View.GONE);

        updateButton.setVisibility(View.VISIBLE);
        updateButton.setEnabled(true);
        // The handler is replaced on each call. A press forces basic mode, so the replies it
        // triggers are laid out in basic form.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sender.send("$timer\r");
                basicMode = true;
                updateCount++;
            }
        });

        modeButton.setVisibility(View.GONE);
        modeDetails.setVisibility(View.GONE);
        modeTitle.setVisibility(View.GONE);
        warningMessage.setVisibility(View.GONE);
    }

    /**
     * Handles the timer 1 reply. It is the only applyTimer that sets up the mode controls and the
     * basic labels of all three SBD rows.
     */
    void applyTimer(RoverService.SbdTimer1 timer)
    {
        title1.setText(R.string.config_basic_normal_title);
        title1.setVisibility(View.VISIBLE);
        description1.setVisibility(View.VISIBLE);
        system1.setVisibility(View.VISIBLE);
        spinner1.setVisibility(View.VISIBLE);
        // Once a reply has arrived the update button is hidden; only hideControls shows it again.
        updateButton.setVisibility(View.GONE);

        timer1TitleLayout.setVisibility(View.VISIBLE);
        timer1Layout.setVisibility(View.VISIBLE);
        modeTitle.setVisibility(View.VISIBLE);
        modeButton.setVisibility(View.VISIBLE);
        modeButton.setEnabled(true);

        if (compactDevice)
        {
            // Timer 1 is not shown on compact devices
            timer1TitleLayout.setVisibility(View.GONE);
            timer1Layout.setVisibility(View.GONE);
        }

        if (basicMode)
        {
            modeTitle.setText(R.string.basic_title);

            system1.setText(R.string.config_subtitle_basic);
            system3.setText(R.string.config_subtitle_basic);
            system5.setText(R.string.config_subtitle_basic);

            modeButton.setText(R.string.mode_advanced);
            modeDetails.setText(R.string.config_basic_details);

            // INVISIBLE rather than GONE keeps the GPS rows' space, so the page keeps its shape
            // when they reappear in advanced mode.
            system2.setVisibility(View.INVISIBLE);
            spinner2.setVisibility(View.INVISIBLE);

            system4.setVisibility(View.INVISIBLE);
            spinner4.setVisibility(View.INVISIBLE);

            system6.setVisibility(View.INVISIBLE);
            spinner6.setVisibility(View.INVISIBLE);

            warningMessage.setVisibility(View.INVISIBLE);
        }

        modeDetails.setVisibility(View.VISIBLE);

        // Used while in basic mode. A click switches to advanced labels, shows the GPS rows (row 4
        // only on non-compact devices) and sends "$timer\r" so the GPS replies refill their
        // spinners.
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                basicMode = false;
                modeTitle.setText(R.string.advanced_title);
                system1.setText(R.string.config_subtitle_advanced_ird);
                system3.setText(R.string.config_subtitle_advanced_ird);
                system5.setText(R.string.config_subtitle_advanced_ird);

                sender.send("$timer\r");
                modeButton.setText(R.string.mode_basic);
                modeDetails.setText(R.string.config_advanced_details);
                system2.setVisibility(View.VISIBLE);
                system2.setText(R.string.config_subtitle_advanced_gps);
                spinner2.setVisibility(View.VISIBLE);

                if (!compactDevice)
                {
                    system4.setVisibility(View.VISIBLE);
                    system4.setText(R.string.config_subtitle_advanced_gps);
                    spinner4.setVisibility(View.VISIBLE);
                }

                system6.setVisibility(View.VISIBLE);
                system6.setText(R.string.config_subtitle_advanced_gps);
                spinner6.setVisibility(View.VISIBLE);
                warningMessage.setVisibility(View.VISIBLE);
            }
        });

        // In advanced mode the handler above is replaced. A click sets basic mode and requests the
        // timers, but leaves the labels as they are; only timer 1's applyTimer redraws the basic
        // layout.
        if (!basicMode)
        {
            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    basicMode = true;
                    sender.send("$timer\r");
                    warningMessage.setVisibility(View.INVISIBLE);
                }
            });
        }
        
        // The reply is matched as text. For example, value 5 with unit "m" gives "5m", which is
        // index 4 and shown as "5 Minutes". When nothing matches, i ends at the list length and
        // the spinner is left as it is, so no other interval is sent back to the device.
        String value = "" + timer.value + timer.unit;
        int i = 0;
        while (i < shortIntervals.length)
        {
            if (shortIntervals[i].equals(value))
            {
                spinner1.setEnabled(true);
                break;
            }
            i += 1;
        }
        if (i != selectedIndex1 && i < shortIntervals.length)
            spinner1.setSelection(i);

        loaded = true;
    }

    /**
     * Handles the GPS reply for slot 0. The spinner selection is synced even in basic mode, where
     * its row stays hidden.
     */
    void applyTimer(RoverService.GpsTimer2 timer)
    {
        // GPS rows appear only in advanced mode. In basic mode, timer 1's applyTimer keeps them
        // invisible.
        if (!basicMode)
        {
            system2.setVisibility(View.VISIBLE);
            spinner2.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }

        // A match re-enables the spinner that its listener disabled on the last choice. With no
        // match the spinner stays as it was, disabled if the user had just changed it.
        String value = "" + timer.value + timer.unit;
        int i = 0;
        while (i < shortExtendedIntervals.length)
        {
            if (shortExtendedIntervals[i].equals(value))
            {
                spinner2.setEnabled(true);
                break;
            }
            i += 1;
        }
        if (i != selectedIndex2 && i < shortExtendedIntervals.length)
            spinner2.setSelection(i);

        loaded = true;
    }

    /**
     * Compact devices skip this reply entirely, so it neither shows row 3 nor sets loaded.
     */
    void applyTimer(RoverService.SbdTimer3 timer)
    {
        if (compactDevice)
            return;

        title3.setText(R.string.config_basic_start_title);
        title3.setVisibility(View.VISIBLE);
        description3.setVisibility(View.VISIBLE);
        system3.setVisibility(View.VISIBLE);
        spinner3.setVisibility(View.VISIBLE);

        String value = "" + timer.value + timer.unit;
        int i = 0;
        while (i < shortIntervals.length)
        {
            if (shortIntervals[i].equals(value))
            {
                spinner3.setEnabled(true);
                break;
            }
            i += 1;
        }
        if (i != selectedIndex3 && i < shortIntervals.length)
            spinner3.setSelection(i);

        loaded = true;
    }

    /**
     * Same early return as timer 3, so on compact devices row 4 stays hidden in both modes.
     */
    void applyTimer(RoverService.GpsTimer4 timer)
    {
        if (compactDevice)
            return;

        if (!basicMode)
        {
            system4.setVisibility(View.VISIBLE);
            spinner4.setVisibility(View.VISIBLE);
        }

        String value = "" + timer.value + timer.unit;
        int i = 0;
        while (i < shortExtendedIntervals.length)
        {
            if (shortExtendedIntervals[i].equals(value))
            {
                spinner4.setEnabled(true);
                break;
            }
            i += 1;
        }
        if (i != selectedIndex4 && i < shortExtendedIntervals.length)
            spinner4.setSelection(i);

        loaded = true;
    }
    
    /**
     * Slot 2 SBD reply; unlike timers 3 and 4 it is shown in both modes and on every device type.
     */
    void applyTimer(RoverService.SbdTimer5 timer)
    {
        title5.setText(R.string.config_basic_alarm_title);
        title5.setVisibility(View.VISIBLE);
        description5.setVisibility(View.VISIBLE);
        system5.setVisibility(View.VISIBLE);
        spinner5.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.GONE);
        
        String value = "" + timer.value + timer.unit;
        int i = 0;
        while (i < shortIntervals.length)
        {
            if (shortIntervals[i].equals(value))
            {
                spinner5.setEnabled(true);
                break;
            }
            i += 1;
        }
        if (i != selectedIndex5 && i < shortIntervals.length)
            spinner5.setSelection(i);

        loaded = true;
    }

    /**
     * Last GPS reply. Each call also adds one to updateCount.
     */
    void applyTimer(RoverService.GpsTimer6 timer)
    {
        if (!basicMode)
        {
            system6.setVisibility(View.VISIBLE);
            spinner6.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }
        
        String value = "" + timer.value + timer.unit;
        int i = 0;
        while (i < shortExtendedIntervals.length)
        {
            if (shortExtendedIntervals[i].equals(value))
            {
                spinner6.setEnabled(true);
                break;
            }
            i += 1;
        }
        if (i != selectedIndex6 && i < shortExtendedIntervals.length)
            spinner6.setSelection(i);

        loaded = true;
        updateCount++;
    }

    /**
     * A null type leaves compactDevice unchanged. Names are compared in lower case, so any
     * capitalisation of the four listed types marks the device compact. Only applyTimer calls and
     * clicks made afterwards see the new value.
     */
    void setDeviceType(String type)
    {
        if (type == null)
            return;
        switch (type.toLowerCase())
        {
            case "onyxpecos":
            case "onyxtracker":
            case "onyxrelay":
            case "hermes":
                compactDevice = true;
                break;
            default:
                compactDevice = false;
                break;
        }
    }

    /**
     * The page is inflated without a parent, so the caller has to place it in a view hierarchy.
     */
    View getView()
    {
        return rootView;
    }

    /**
     * Slot 0 SBD spinner. Recording the index and disabling the spinner happen before the loaded
     * check, so even choices that are not sent update selectedIndex1.
     */
    private class Interval1Listener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            selectedIndex1 = i;
            spinner1.setEnabled(false);
            if (!loaded)
                return;

            // shortIntervals[i] turns the chosen label back into its short form: position 9, "1
            // Hour", sends "1h".
            sender.send(TimerCommand.build("SBD", "0", shortIntervals[i]));
            // In basic mode the GPS timer of the same slot follows the SBD choice, but only once
            // updateCount is above 4. updateCount grows on each update-button press and on each
            // timer 6 applyTimer call.
            if (basicMode && updateCount > 4)
                sender.send(TimerCommand.build("GPS", "0", shortIntervals[i]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    private class Interval2Listener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // In basic mode this spinner is ignored: selectedIndex2 is not updated, the spinner is
            // not disabled and nothing is sent, so GPS slot 0 changes only through the SBD copy in
            // Interval1Listener.
            if (basicMode)
                return;

            selectedIndex2 = i;
            spinner2.setEnabled(false);
            if (!loaded)
                return;

            // Uses the 19-entry list, so position 0 sends "20s", which the SBD spinners cannot
            // offer.
            sender.send(TimerCommand.build("GPS", "0", shortExtendedIntervals[i]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    private class Interval3Listener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            selectedIndex3 = i;
            spinner3.setEnabled(false);
            if (!loaded)
                return;

            sender.send(TimerCommand.build("SBD", "1", shortIntervals[i]));
            // The GPS copy takes shortIntervals[i], the SBD spinner's own index, so it sends the
            // same interval text as the SBD command. Slot "1" pairs rows 3 and 4, as "0" pairs
            // rows 1 and 2.
            if (basicMode && updateCount > 4)
                sender.send(TimerCommand.build("GPS", "1", shortIntervals[i]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    private class Interval4Listener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Skipped in basic mode, the same as the slot 0 GPS listener.
            if (basicMode)
                return;

            selectedIndex4 = i;
            spinner4.setEnabled(false);
            if (!loaded)
                return;

            sender.send(TimerCommand.build("GPS", "1", shortExtendedIntervals[i]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    private class Interval5Listener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            selectedIndex5 = i;
            spinner5.setEnabled(false);
            if (!loaded)
                return;

            // Slot "2" SBD command, with the same basic-mode GPS copy as slots 0 and 1.
            sender.send(TimerCommand.build("SBD", "2", shortIntervals[i]));
            if (basicMode && updateCount > 4)
                sender.send(TimerCommand.build("GPS", "2", shortIntervals[i]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    private class Interval6Listener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            if (basicMode)
                return;

            selectedIndex6 = i;
            spinner6.setEnabled(false);
            if (!loaded)
                return;

            // GPS slot "2"; like the other GPS listeners it sends only in advanced mode, after a
            // reply has set loaded.
            sender.send(TimerCommand.build("GPS", "2", shortExtendedIntervals[i]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }


}
