/*
 * Builds the console screen: the input field and send button pass typed commands to a CommandSink,
 * and a list shows the output lines that an OutputAdapter receives through addLines. scrollLocked
 * is the auto-scroll state. While it is true, every adapter change or list resize scrolls to the
 * last row, and the auto-scroll and save buttons stay hidden. The static log collects the same
 * lines for the save button, which writes them on a background task to a timestamped file in the
 * public Downloads folder.
 */
package com.belrero.roverble;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ConsolePage {

    Button sendButton;
    EditText inputField;
    ListView outputList;

    Button autoScrollButton;
    Button saveButton;

    View rootView;
    private Context context;

    /**
     * Receives each command; it may be null, and then sending does nothing.
     */
    CommandSink listener;

    /**
     * True while auto-scroll is on; it is read each time scrollToBottom runs.
     */
    boolean scrollLocked;

    public interface CommandSink {
        void send(String cmd);
    }

    /**
     * Static, so one log is shared by every ConsolePage and every OutputAdapter; addLines caps it
     * at 50000 lines.
     */
    static ArrayList<String> log = new ArrayList<>();

    public ConsolePage(Activity activity, CommandSink commandSink) {
        rootView = activity.getLayoutInflater().inflate(R.layout.console_page, null, false);

        listener = commandSink;
        context = activity;

        // A new page starts with an empty saved log, dropping lines kept by earlier pages.
        log.clear();

        outputList = rootView.findViewById(R.id.console_textlist);

        /*
          Focusing or touching the console list, as would be done to select text,
          turns auto-scroll off and shows the auto-scroll and save buttons
         */
        outputList.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            setControlsVisible(false);
                        }
                    }
                });
        outputList.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            setControlsVisible(false);
                        }
                        // Returning false leaves the touch to the list, so scrolling and text
                        // selection still work.
                        return false;
                    }
                });
        outputList.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        // Keeps the last row in view when the list changes size, while auto-scroll
                        // is on.
                        scrollToBottom();
                    }
                });

        inputField = rootView.findViewById(R.id.console_input);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action submits; returning true marks it handled, and
                // other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendInput();
                    return true;
                } else {
                    return false;
                }
            }
        });

        autoScrollButton = rootView.findViewById(R.id.console_button_autoscroll);
        autoScrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button restores auto-scroll and hides both this button and the save
                // button.
                setControlsVisible(true);
            }
        });

        saveButton = rootView.findViewById(R.id.console_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This saves the whole shared log, up to 50000 lines, not just the at most 5000
                // rows the adapter shows. The task writes a copy, since addLines goes on adding to
                // the log on this thread.
                new SaveLogTask().execute(new ArrayList<>(log));
            }
        });

        sendButton = rootView.findViewById(R.id.console_send_button);
        sendButton.setEnabled(true);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInput();
            }
        });

        // The page starts with auto-scroll on and the two buttons hidden.
        setControlsVisible(true);
    }

    /**
     * The parameter is the new auto-scroll state, so passing true hides both buttons and false
     * shows them.
     */
    private void setControlsVisible(boolean scrollLocked) {
        this.scrollLocked = scrollLocked;
        int visibility = scrollLocked ? View.GONE : View.VISIBLE;
        autoScrollButton.setVisibility(visibility);
        saveButton.setVisibility(visibility);
    }

    private void sendInput() {
        // Wraps the field text as a console command, so typing status sends "$status\r". The field
        // is not cleared.
        if (listener != null)
            listener.send("$" + inputField.getText() + "\r");

        // Sending turns auto-scroll back on.
        setControlsVisible(true);
    }

    private boolean hasStoragePermission() {
        int permission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    void scrollToBottom() {
        // The lock is checked when this method is called, not when the posted step runs.
        if (scrollLocked) {
            // Posting defers the jump to a later pass of the UI thread, after the current change
            // has been handled.
            outputList.post(new Runnable() {
                @Override
                public void run() {
                    OutputAdapter adapter = (OutputAdapter) outputList.getAdapter();
                    if (adapter != null) {
                        outputList.setSelection(adapter.getCount());
                    }
                }
            });
        }
    }

    public void setOutputAdapter(OutputAdapter adapter) {
        outputList.setAdapter(adapter);

        // A null adapter clears the list and registers nothing.
        if (adapter == null) return;

        // Each call adds one more observer to the given adapter; every notifyDataSetChanged then
        // tries to scroll to the bottom.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                scrollToBottom();
            }
        });
    }

    /**
     * Holds the rows on screen, at most 5000, and copies every added line into the static log.
     */
    public static class OutputAdapter extends BaseAdapter
    {
        private ArrayList<String> items = new ArrayList<>();
        private LayoutInflater inflater;

        public OutputAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public String getItemAt(int position) {
            return items.get(position);
        }

        public void addLines(ArrayList<String> lines)
        {
            for(int i = 0; i < lines.size(); i++)
            {
                items.add(lines.get(i));
                if(items.size() > 5000)
                    items.remove(0);

                log.add(lines.get(i));

                if(log.size() > 50000)
                    log.remove(0);
            }

            // One notification per batch, which also drives the scroll observer set up in
            // setOutputAdapter.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when the oldest rows are dropped.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            // A new row view stores its TextView as its tag, so recycled rows skip the lookup.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.console_output_list, null);
                v = convertView.findViewById(R.id.text1);
                convertView.setTag(v);
            } else
                v = (TextView) convertView.getTag();

            v.setText(getItemAt(position));

            return convertView;
        }
    }

    public View getRootView() {
        return rootView;
    }

    private class SaveLogTask extends AsyncTask<ArrayList<String>, Void, Void>
    {
        /**
         * Both names are built when the task is created, which happens when Save is tapped. The
         * file is named with the current time, formatted in the default locale, followed by
         * -console-log.txt.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        private String fileName = String.format(Locale.US,"%s-%s", dateFormat.format(new Date()), "console-log.txt");
        private String filePath = String.format(Locale.US,"%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The permission check only picks the toast text; doInBackground runs either way.
            String shownString = (hasStoragePermission()) ? String.format(Locale.US,"Saving %s to \\Download", fileName) : String.format(Locale.US,"Denied; enable storage permission");

            Toast.makeText(context,
                    shownString,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected final Void doInBackground(ArrayList<String>... params)
        {
            File file = new File(filePath);
            FileOutputStream fos = null;
            try
            {
                // Opened in append mode, so two saves in the same second add to one file.
                fos = new FileOutputStream(file, true);
                // Each line is written in UTF-8 and ended with CRLF.
                for(String s : params[0])
                    fos.write((s + "\r\n").getBytes("UTF-8"));

                fos.flush();
                fos.close();
            }
            catch (FileNotFoundException e)
            {
                // Failures are only printed; nothing reports them to the user.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(fos != null)
                {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }
}
