/*
 * A card view made of a title and a details area, inflated from the status_bit layout into this
 * LinearLayout. The constructor calls initViews, so a subclass that overrides it must still set
 * titleView and detailsLayout before the setters are used. setDetailsText replaces all details
 * content with one wrapping TextView.
 */
package com.belrero.roverble;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatusBit extends LinearLayout
{
    protected TextView titleView;
    protected LinearLayout detailsLayout;

    public StatusBit(Context context)
    {
        super(context);

        initViews();
    }

    protected void initViews()
    {
        inflate(getContext(),R.layout.status_bit, this);

        titleView = this.findViewById(R.id.title);
        detailsLayout = this.findViewById(R.id.details_layout);
    }

    public LinearLayout getDetailsLayout() {
        return detailsLayout;
    }

    public void setDetailsText(String text)
    {
        TextView text_view = new TextView(getContext());
        text_view.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        text_view.setText(text);

        getDetailsLayout().removeAllViews();
        getDetailsLayout().addView(text_view);
    }

    public void setTitleText(String text)
    {
        titleView.setText(text);
    }
}
