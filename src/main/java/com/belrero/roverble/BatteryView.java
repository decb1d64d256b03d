/*
 * Draws a battery gauge inside a status bit: a percentage label plus a block-out view whose width
 * covers the drained share of this view's width. initViews builds the details text and the gauge.
 * setRemainingBattery stores a new level and redraws. onLayout redraws whenever the size changes,
 * because the width is only known after layout.
 */
package com.belrero.roverble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BatteryView extends StatusBit
{
    /**
     * Percentage from 0 to 100; the default of 100 gives a block-out width of zero.
     */
    private int remainingBattery = 100;
    private TextView percentageText;
    private View blockOutView;
    private TextView detailsText;
    private View batteryLayout;

    public BatteryView(Context context)
    {
        super(context);
    }

    /**
     * Rounds half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private int dpToPx(int dp)
    {
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        RelativeLayout decorations = findViewById(R.id.decorations);
        detailsText = new TextView(getContext());
        detailsText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getDetailsLayout().addView(detailsText);

        // View.inflate with a root attaches the layout and returns that root, so batteryLayout is
        // the details container itself and the right margin below is set on it.
        batteryLayout = inflate(getContext(), R.layout.battery_view, detailsLayout);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)batteryLayout.getLayoutParams();
        layoutParams.rightMargin = dpToPx(4);
        batteryLayout.setLayoutParams(layoutParams);
        percentageText = batteryLayout.findViewById(R.id.batterPercentage);
        blockOutView = batteryLayout.findViewById(R.id.blockOut);
        // Needs percentageText and blockOutView assigned above; until then updateBatteryLevel, and
        // so setRemainingBattery, have no views to update.
        updateBatteryLevel();
    }

    public void updateBatteryLevel()
    {
        percentageText.setText(String.format("%d%%", remainingBattery));
        // At 75 %, blockSize is 0.25, so a 200 px wide view gets a 50 px block-out. Before the
        // first layout getWidth() is 0, so the width stays 0 until onLayout runs.
        float blockSize = 1.0f - (remainingBattery / 100.0f);
        float blockoutSizeInPixels = getWidth() * blockSize;
        ViewGroup.LayoutParams layoutParams = blockOutView.getLayoutParams();
        layoutParams.width = (int)blockoutSizeInPixels;
        blockOutView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);
        if (changed)
            updateBatteryLevel();
    }
    
    @Override
    public void setDetailsText(String text)
    {
        detailsText.setText(text);
    }

    public void setRemainingBattery(int remainingBattery)
    {
        this.remainingBattery = remainingBattery;
        updateBatteryLevel();
    }
}
