/*
 * Holds the delivery fields and the card owner's name as plain strings, each paired with a
 * transient input control that a details screen attaches while it is shown. Setting a control
 * pushes the stored value into its edit text through show. The load methods pull the typed text
 * back through read, which keeps the stored value wherever no control is attached or it gives no
 * text. So a screen attaches its controls first, lets the user type, and then calls the matching
 * load method before the values are used.
 */
package com.zalnovio.app.pages.ordering.data;

import com.zalnovio.app.pages.ordering.controls.InputTextControl;

import java.io.Serializable;

/**
 * The user's delivery details (kept in a file between orders) and the name on the card. While a
 * details screen is shown its input controls are attached; a control set here shows the stored
 * value, and loadDeliveryDetailsDataFromControls reads the typed values back.
 */
public class PersonalDetails implements Serializable {

    private String mFullName;
    private String mPhoneNumber;
    private String mEmail;
    private String mAddress1;
    private String mAddress2;
    private String mCity;
    private String mState;
    private String mZipCode;
    private String mCreditCardOwnerFullName;

    /**
     * Transient, so serialization writes only the strings above. After deserialization these are
     * null, and read keeps the stored values until a screen attaches controls again.
     */
    private transient InputTextControl mFullNameControl;
    private transient InputTextControl mPhoneNumberControl;
    private transient InputTextControl mEmailControl;
    private transient InputTextControl mAddress1Control;
    private transient InputTextControl mAddress2Control;
    private transient InputTextControl mCityControl;
    private transient InputTextControl mStateControl;
    private transient InputTextControl mZipCodeControl;
    private transient InputTextControl mCreditCardOwnerFullNameControl;

    public String getFullName() { return mFullName; }
    public String getPhoneNumber() { return mPhoneNumber; }
    public String getEmail() { return mEmail; }
    public String getAddress1() { return mAddress1; }
    public String getAddress2() { return mAddress2; }
    public String getCity() { return mCity; }
    public String getState() { return mState; }
    public String getZipCode() { return mZipCode; }

    /**
     * Each setter stores whatever show returns, so passing null detaches the field. Text is
     * written only when the control, its edit text and the stored value all exist, so a null value
     * leaves the field's current text alone.
     */
    public void setFullNameControl(InputTextControl control) { mFullNameControl = show(control, mFullName); }
    public void setPhoneNumberControl(InputTextControl control) { mPhoneNumberControl = show(control, mPhoneNumber); }
    public void setEmailControl(InputTextControl control) { mEmailControl = show(control, mEmail); }
    public void setAddress1Control(InputTextControl control) { mAddress1Control = show(control, mAddress1); }
    public void setAddress2Control(InputTextControl control) { mAddress2Control = show(control, mAddress2); }
    public void setCityControl(InputTextControl control) { mCityControl = show(control, mCity); }
    public void setStateControl(InputTextControl control) { mStateControl = show(control, mState); }
    public void setZipCodeControl(InputTextControl control) { mZipCodeControl = show(control, mZipCode); }
    public void setCreditCardOwnerFullNameControl(InputTextControl control) { mCreditCardOwnerFullNameControl = show(control, mCreditCardOwnerFullName); }

    public InputTextControl getCreditCardOwnerFullNameControl() {
        return mCreditCardOwnerFullNameControl;
    }

    /**
     * Reads the delivery fields from the controls attached (the address ones only when shown).
     */
    public void loadDeliveryDetailsDataFromControls() {
        // Every field falls back to its old value when its control is missing or its selected text
        // is null. For example, with only name, phone and email controls attached, the address
        // fields keep what they held. A non-null empty text does replace the stored value.
        mFullName = read(mFullNameControl, mFullName);
        mPhoneNumber = read(mPhoneNumberControl, mPhoneNumber);
        mEmail = read(mEmailControl, mEmail);
        mAddress1 = read(mAddress1Control, mAddress1);
        mAddress2 = read(mAddress2Control, mAddress2);
        mCity = read(mCityControl, mCity);
        mState = read(mStateControl, mState);
        mZipCode = read(mZipCodeControl, mZipCode);
    }

    /**
     * The card owner's name is read only here and never in the delivery load, so each screen reads
     * just its own fields.
     */
    public void loadCreditCardDataFromControls() {
        mCreditCardOwnerFullName = read(mCreditCardOwnerFullNameControl, mCreditCardOwnerFullName);
    }

    /**
     * Takes the delivery fields of other (details edited on another screen).
     */
    public void loadDeliveryDetailsData(PersonalDetails other) {
        // Copies references field by field; other must not be null. This instance's card owner
        // name and attached controls are untouched, so controls keep their old text until they are
        // set again.
        mFullName = other.mFullName;
        mPhoneNumber = other.mPhoneNumber;
        mEmail = other.mEmail;
        mAddress1 = other.mAddress1;
        mAddress2 = other.mAddress2;
        mCity = other.mCity;
        mState = other.mState;
        mZipCode = other.mZipCode;
    }

    /**
     * Returns the control unchanged so that each setter can store it in the same expression.
     */
    private static InputTextControl show(InputTextControl control, String value) {
        if (control != null && control.getEditText() != null && value != null) {
            control.getEditText().setText(value);
        }
        return control;
    }

    /**
     * Prefers the control's selected text and falls back to value; for example, a null control
     * with value "Main St" gives "Main St".
     */
    private static String read(InputTextControl control, String value) {
        return control != null && control.getSelectedText() != null ? control.getSelectedText() : value;
    }
}
