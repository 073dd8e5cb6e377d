/*
 * Inflates the three checkout step labels and translates them once, when the view is built.
 * setStep then marks the label of the given step as selected and clears the other two.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * The checkout steps above the checkout screens (details, payment, submit); setStep marks the
 * screen's own step.
 */
public class OrderingHeaderLayout extends LinearLayout {

    private static final String LMS_STEP_DETAILS = "{$OrderingStepDetails}";
    private static final String LMS_STEP_PAYMENT = "{$OrderingStepPayment}";
    private static final String LMS_STEP_SUBMIT = "{$OrderingStepSubmit}";

    public OrderingHeaderLayout(Context context) {
        super(context);
        buildLayout();
    }

    public OrderingHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    /**
     * Both constructors share this method. The null translation means the labels use the default
     * texts, with no feed override.
     */
    private void buildLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.ordering_header, this);
        Utils.Strings.setTranslatedString((TextView) findViewById(R.id.step_details), LMS_STEP_DETAILS, null);
        Utils.Strings.setTranslatedString((TextView) findViewById(R.id.step_payment), LMS_STEP_PAYMENT, null);
        Utils.Strings.setTranslatedString((TextView) findViewById(R.id.step_submit), LMS_STEP_SUBMIT, null);
    }

    /**
     * All three selected flags are recomputed on every call, so a new step also clears the old
     * one, and a null step leaves none of them selected.
     */
    public void setStep(IOrderingController.Step step) {
        findViewById(R.id.step_details).setSelected(step == IOrderingController.Step.DETAILS);
        findViewById(R.id.step_payment).setSelected(step == IOrderingController.Step.PAYMENT);
        findViewById(R.id.step_submit).setSelected(step == IOrderingController.Step.SUBMIT);
    }
}
