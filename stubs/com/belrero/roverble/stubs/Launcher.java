/*
 * Runs its single test method through JUnitCore from main, so the Robolectric run can be started
 * as an ordinary program and exits with 0 only when the run succeeds. Settings come from system
 * properties, falling back to the instrument's properties file. start registers the two services'
 * binders with the shadow application before it builds RoverControl, so the activity's bindService
 * calls get them. Each input line then goes through act and is followed by screen, which reports a
 * toast only when it differs from the last one reported, and leave ends the activity once input
 * runs out.
 */
package com.belrero.roverble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.belrero.roverble.R;
import com.belrero.roverble.RoverControl;
import com.belrero.roverble.RoverService;
import com.belrero.roverble.SerialBLEService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * Stand-in for the host: it plays Android and the user under Robolectric. It creates the two
 * services and serves their binders to bindService, starts RoverControl for an address and name,
 * lets the main looper's clock run, and then carries out the user's actions read from standard
 * input, one a line, printing what the screen shows after each:
 * "tap TEXT" taps the visible tab, button, list line or menu item with that text;
 * "pick N ITEM" picks ITEM in spinner N of the Configuration page; "wait SECONDS" lets the clock
 * run; any other line is typed into the Terminal's input and sent, from the Terminal page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    private static final int[] PAGES = {R.id.status_main_layout, R.id.timerupdate_button,
            R.id.console_textlist, R.id.fwupdate_button};
    private static final int[] SPINNERS = {R.id.gps_interval_spinner1, R.id.gps_interval_spinner2,
            R.id.gps_interval_spinner3, R.id.gps_interval_spinner4, R.id.gps_interval_spinner5,
            R.id.gps_interval_spinner6};

    public ActivityController<RoverControl> controller;
    public RoverControl activity;
    private Toast shownToast;

    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric leaves threads running that exec:java would wait for: end the run here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        Instrument instrument = new Instrument(Instrument.load(System.getProperty("rover.settings", "stubs/instrument.properties")));
        Launcher host = start(instrument, System.getProperty("rover.address", instrument.get("address")),
                System.getProperty("rover.name", instrument.get("model")));
        host.idle(3);
        System.out.println(host.screen());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            host.act(line);
            System.out.println(host.screen());
        }
        host.leave();
    }

    /** Starts the app for this address and name, with the instrument in range. */
    public static Launcher start(Instrument instrument, String address, String name)
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        instrument.attach(instrument.get("address"));

        SerialBLEService ble = Robolectric.buildService(SerialBLEService.class).get();
        RoverService rover = Robolectric.buildService(RoverService.class).get();
        serve(app, SerialBLEService.class, ble.onBind(null));
        serve(app, RoverService.class, rover.onBind(null));
        ble.onCreate();
        rover.onCreate();

        Intent intent = new Intent(app, RoverControl.class);
        if (address != null && !address.isEmpty())
            intent.putExtra("DEVICE_ADDRESS", address);
        intent.putExtra("DEVICE_NAME", name);

        Launcher host = new Launcher();
        host.controller = Robolectric.buildActivity(RoverControl.class, intent).setup();
        host.activity = host.controller.get();
        return host;
    }

    private static void serve(Application app, Class<?> service, IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Leaves the screen. */
    public void leave()
    {
        controller.pause().stop().destroy();
        idle(1);
    }

    public void idle(double seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    public void act(String line)
    {
        String[] words = line.trim().split(" ", 3);
        if (words[0].equals("tap")) {
            tap(line.trim().substring(4).trim());
        } else if (words[0].equals("pick") && words.length == 3) {
            Spinner spinner = activity.findViewById(SPINNERS[Integer.parseInt(words[1]) - 1]);
            Adapter adapter = spinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i).equals(words[2]))
                    spinner.setSelection(i);
        } else if (words[0].equals("wait") && words.length == 2) {
            idle(Double.parseDouble(words[1]));
            return;
        } else {
            tap("Terminal");
            EditText input = activity.findViewById(R.id.console_input);
            input.setText(line);
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        idle(0.25);
    }

    private void tap(String text)
    {
        View view = find(activity.findViewById(R.id.sliding_tabs), text);
        if (view == null)
            view = find(page(), text);
        if (view instanceof AdapterView) {
            long now = System.currentTimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        } else if (view != null) {
            view.performClick();
        } else {
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && text.contentEquals(item.getTitle()))
                    shadowOf(activity).clickMenuItem(item.getItemId());
            }
        }
    }

    /** The visible view that shows this text: a tab, a button, a label or a list line. */
    private View find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof AdapterView && !(view instanceof Spinner)) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (text.equals(adapter.getItem(i)))
                    return view;
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The page the pager shows now. */
    public View page()
    {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        View view = activity.findViewById(PAGES[pager.getCurrentItem()]);
        while (view.getParent() != pager)
            view = (View) view.getParent();
        return view;
    }

    /** What the screen shows: the state and version lines, the current page, any new toast. */
    public String screen()
    {
        StringBuilder out = new StringBuilder();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        out.append(((TextView) activity.findViewById(R.id.stateText)).getText()).append('\n');
        out.append(((TextView) activity.findViewById(R.id.versionText)).getText()).append('\n');
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null && menu.findItem(R.id.menu_ctrl_refresh).getActionView() != null)
            out.append("(refresh spinning)\n");
        out.append("== ").append(pager.getAdapter().getPageTitle(pager.getCurrentItem())).append(" ==\n");
        describe(page(), out);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast().replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Spinner) {
            out.append("[").append(((Spinner) view).getSelectedItem()).append(" v]\n");
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                out.append("| ").append(adapter.getItem(i)).append('\n');
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof Button)
                out.append("[ ").append(text).append(" ]\n");
            else if (!text.isEmpty())
                out.append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
