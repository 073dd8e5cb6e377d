/*
 * Base class for checkout screens that offer a choice. onCreateView inflates the options layout,
 * sets the header to the subclass's step, lets the subclass add its rows, and then applies the app
 * colors to the whole view tree. Subclasses supply getStep and addOptions. Each row added through
 * addOption is translated with the active feed's custom translation when there is one.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;

import org.json.JSONObject;

/**
 * A checkout screen offering a few choices, one row each; a tap on a row takes that choice.
 */
public abstract class OrderingOptionsFragment extends ConduitFragment {

    /**
     * Given in the constructor, this controller is what subclass listeners use to change the order
     * and move to the next screen.
     */
    protected final IOrderingController mController;

    public OrderingOptionsFragment(IOrderingController controller) {
        mController = controller;
    }

    protected abstract IOrderingController.Step getStep();

    /**
     * Adds the screen's rows through addOption.
     */
    protected abstract void addOptions(LayoutInflater inflater, ViewGroup options);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ordering_options, container, false);
        ((OrderingHeaderLayout) view.findViewById(R.id.ordering_header_layout)).setStep(getStep());
        addOptions(inflater, (ViewGroup) view.findViewById(R.id.options));
        // The colors are applied after the rows are added, so the rows are colored too.
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

    protected void addOption(LayoutInflater inflater, ViewGroup options, String key, View.OnClickListener listener) {
        // The row is inflated without being attached, so it takes its layout params from the
        // options group but can be set up before it is added below.
        TextView option = (TextView) inflater.inflate(R.layout.ordering_option_row, options, false);
        Utils.Strings.setTranslatedString(option, key, getFeedOverrideTranslation());
        option.setOnClickListener(listener);
        options.addView(option);
    }

    protected JSONObject getFeedOverrideTranslation() {
        // With no active feed this returns null, and the rows then use the default translations.
        return mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null;
    }
}
