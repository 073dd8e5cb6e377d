/*
 * Models push notification payloads as parcelable objects: an abstract notification with title,
 * image URL, text, sound and buttons, plus an in-app kind and a notification-center kind, with
 * buttons that hold actions. Data comes in through the JSON constructors, where ActionBuilder
 * picks each action's subclass from its type and the notification's source type (1 in-app, 2
 * center) is copied onto the actions it builds. Data goes out through toJson or a Parcel.
 * Notification and Action write their concrete class name first, and their CREATORs rebuild that
 * class by reflection through a public Parcel constructor, so each subclass must call super first
 * and read its fields in the exact order it writes them.
 */
package com.zalnovio.app.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnovio.app.ParseUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable Notification
 *
 */
public abstract class Notification implements Parcelable {

    /**
     * JSON keys shared by the base class and its nested types; the constructors also try
     * snake-case spellings such as image_url or page_id when these keys are missing, but toJson
     * writes only these constant keys.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_LONG_TEXT = "longText";
    private static final String KEY_ICON_URL = "iconUrl";
    private static final String KEY_DEFAULT_ACTION = "defaultAction";
    private static final String KEY_ACTIONS = "actions";
    private static final String KEY_BUTTONS = "buttons";
    private static final String KEY_HTML = "html";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DISPLAY = "display";
    private static final String KEY_META = "meta";
    private static final String KEY_TEXT = "text";
    /**
     * Carries the notification's source type into each button's JSON before the Button is built,
     * and Action.toJson writes the referrer type back out under the same name.
     */
    private static final String KEY_SOURCE_TYPE = "source_type";
    /**
     * Read with optBoolean, so a missing or non-boolean value gives false.
     */
    private static final String KEY_CENTER_DISPLAYED = "notification_displayed_on_center";

    /**
     * Creates the concrete subclass whose name was written first by writeToParcel.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        // The class name has already been read here, and the chosen constructor consumes the rest
        // of the parcel. Any of the caught reflection failures, such as a class with no public
        // Parcel constructor, leaves the result null.
        @Override
        public Notification createFromParcel(Parcel in) {
            Notification notification = null;
            try {
                Class<?> notificationClass = Class.forName(in.readString());
                // getConstructor finds only public constructors, which is why every subclass's
                // Parcel constructor is public.
                Constructor<?> ctor = notificationClass.getConstructor(Parcel.class);
                notification = (Notification) ctor.newInstance(in);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
            return notification;
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * These stay null when the JSON lacks them. mButtons is null rather than empty when there is
     * no buttons array, but it is always a list after Parcel restoration.
     */
    private String mTitle = null;
    private String mImageUrl = null;
    private String mText = null;
    private String mSound = null;
    private List<Button> mButtons = null;

    /**
     * Returns 1 for InApp and 2 for NotificationCenter. It is called from the base JSON
     * constructor before the subclass's own fields are assigned, so implementations return a
     * constant instead of reading instance state.
     */
    protected abstract int getSourceType();

    /**
     * Only the text is set; every other field, including the button list, stays null.
     */
    public Notification(String text) {
        mText = text;
    }

    public Notification(JSONObject notification) {
        // A null object leaves every field null, and getButtonsCount then reports 0.
        if (notification != null) {
            mTitle = ParseUtils.getStringValueNotNull(notification, KEY_TITLE, null);
            mImageUrl = ParseUtils.getStringValueNotNull(notification, KEY_IMAGE_URL, null);
            if (mImageUrl == null) {
                mImageUrl = ParseUtils.getStringValueNotNull(notification, "image_url", null);
            }
            mSound = ParseUtils.getStringValueNotNull(notification, KEY_SOUND, null);
            mText = ParseUtils.getStringValueNotNull(notification, KEY_TEXT, null);
            JSONArray buttons = notification.optJSONArray(KEY_BUTTONS);
            if (buttons != null) {
                mButtons = new ArrayList<Notification.Button>();
                for (int i = 0, l = buttons.length(); i < l; i++) {
                    // optJSONObject gives null for elements that are not objects, so they are
                    // dropped without a placeholder; for example [{...}, "x", {...}] yields two
                    // buttons, at indexes 0 and 1.
                    JSONObject button = buttons.optJSONObject(i);
                    if (button != null) {
                        // Writes the subclass's source type into the caller's button object so the
                        // Button constructor can copy it onto each of its actions as their
                        // referrer type.
                        try {
                            button.put(KEY_SOURCE_TYPE, getSourceType());
                        } catch (JSONException e) {
                        }
                        mButtons.add(new Button(button));
                    }
                }
            }
        }
    }

    /**
     * Reads the base fields in the order writeToParcel wrote them after the class name, which the
     * CREATOR has already consumed; subclass Parcel constructors call this first and then read
     * their own fields.
     */
    public Notification(Parcel parcel) {
        mTitle = parcel.readString();
        mImageUrl = parcel.readString();
        mText = parcel.readString();
        mSound = parcel.readString();
        // The field initializer has already set mButtons to null before this body runs, so a new
        // list is created here and readTypedList fills it.
        if (mButtons == null) {
            mButtons = new ArrayList<Button>();
        }
        parcel.readTypedList(mButtons, Button.CREATOR);
    }

    /**
     * Writes only when holder, key and value are all non-null, so an absent field is left out of
     * the JSON instead of appearing as null; a JSONException is ignored.
     */
    private static void putToJson(JSONObject holder, String key, String data) {
        if (holder != null && key != null && data != null) {
            try {
                holder.put(key, data);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Unlike the string overload, the value is always written when holder and key exist, so false
     * appears explicitly in the output.
     */
    private static void putToJson(JSONObject holder, String key, boolean data) {
        if (holder != null && key != null) {
            try {
                holder.put(key, data);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The runtime class name goes first so CREATOR can rebuild the same subclass; subclasses
     * append their fields after calling this, and their Parcel constructors must read them back in
     * the same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getClass().getName());
        out.writeString(mTitle);
        out.writeString(mImageUrl);
        out.writeString(mText);
        out.writeString(mSound);
        out.writeTypedList(mButtons);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getText() {
        return mText;
    }

    /**
     * @return sound name without extension
     */
    public String getSound() {
        // Cuts at the last dot only when that dot is after the first character: "chime.mp3" gives
        // "chime", "a.b.ogg" gives "a.b", and ".wav" or "chime" come back unchanged.
        if (mSound != null) {
            int dotIndex = mSound.lastIndexOf('.');
            if (dotIndex > 0) {
                return mSound.substring(0, dotIndex);
            }
        }
        return mSound;
    }

    /**
     * @return sound name with extension
     */
    public String getFullSoundPath() {
        return mSound;
    }

    /**
     * Reports 0 when no list exists, so callers can loop over getButton without checking for null.
     */
    public int getButtonsCount() {
        return mButtons == null ? 0 : mButtons.size();
    }

    /**
     * Returns null for a missing list or any index outside 0 to size minus 1; with two buttons,
     * index 2 or -1 gives null.
     */
    public Button getButton(int index) {
        return mButtons == null || index < 0 || mButtons.size() <= index ? null : mButtons.get(index);
    }

    /**
     * Fills the given object, or a new one when null is passed, and returns it. Null strings are
     * left out, and the buttons key is added only when at least one button exists. Subclass
     * overrides call this first and then add their own keys to the same object.
     */
    public JSONObject toJson(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        putToJson(json, KEY_TITLE, mTitle);
        putToJson(json, KEY_IMAGE_URL, mImageUrl);
        putToJson(json, KEY_TEXT, mText);
        int buttonsCount = getButtonsCount();
        if (buttonsCount > 0) {
            JSONArray buttons = new JSONArray();
            for (int i = 0; i < buttonsCount; i++) {
                // getButton cannot return null here because i stays below getButtonsCount.
                buttons.put(getButton(i).toJson(null));
            }
            try {
                json.put(KEY_BUTTONS, buttons);
            } catch (JSONException e) {
            }
        }

        return json;
    }

    /**
     * A pressable button with a title, an icon URL and the actions it triggers. Unlike
     * Notification and Action, it writes no class name to the parcel, so its CREATOR always builds
     * a plain Button.
     */
    public static class Button implements Parcelable {

        private String mTitle;
        private String mIconUrl;
        private ArrayList<Action> mActions;

        /**
         * Reads the source type that the Notification JSON constructor stamped in, or 0 when it is
         * absent. Each object in the actions array goes through ActionBuilder, and the action gets
         * that source type as its referrer type. Non-object entries are skipped, and mActions
         * stays null when there is no actions array.
         */
        public Button(JSONObject button) {
            if (button != null) {
                mTitle = ParseUtils.getStringValueNotNull(button, KEY_TITLE, null);
                mIconUrl = ParseUtils.getStringValueNotNull(button, KEY_ICON_URL, null);
                int sourceType = button.optInt(KEY_SOURCE_TYPE, 0);
                if (mIconUrl == null) {
                    mIconUrl = ParseUtils.getStringValueNotNull(button, "icon_url", null);
                }
                JSONArray actions = button.optJSONArray(KEY_ACTIONS);
                if (actions != null) {
                    mActions = new ArrayList<Action>();
                    for (int i = 0, l = actions.length(); i < l; i++) {
                        JSONObject action = actions.optJSONObject(i);
                        if (action != null) {
                            Action a = ActionBuilder.getAction(action);
                            if (a != null) {
                                a.mActionPageChangedReferrerType = sourceType;
                                mActions.add(a);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reads title, icon URL and then the typed action list, which Action.CREATOR rebuilds
         * element by element from each action's own class name.
         */
        public Button(Parcel parcel) {
            mTitle = parcel.readString();
            mIconUrl = parcel.readString();
            if (mActions == null) {
                mActions = new ArrayList<Action>();
            }
            parcel.readTypedList(mActions, Action.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mTitle);
            out.writeString(mIconUrl);
            out.writeTypedList(mActions);
        }

        public String getTitle() {
            return mTitle;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        /**
         * Gives null rather than an empty list when there are no actions, so callers must check
         * for null; a non-empty result is the button's own list, not a copy.
         */
        public ArrayList<Action> getActions() {
            return mActions == null || mActions.size() <= 0 ? null : mActions;
        }

        /**
         * The actions key is written only when at least one action exists, and each action is
         * written by its own toJson override.
         */
        public JSONObject toJson(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            putToJson(json, KEY_TITLE, mTitle);
            putToJson(json, KEY_ICON_URL, mIconUrl);
            if (mActions != null && mActions.size() > 0) {
                JSONArray actions = new JSONArray();
                for (Action action : mActions) {
                    actions.put(action.toJson(null));
                }
                try {
                    json.put(KEY_ACTIONS, actions);
                } catch (JSONException e) {
                }
            }
            return json;
        }

        public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>() {
            @Override
            public Button createFromParcel(Parcel in) {
                return new Button(in);
            }

            @Override
            public Button[] newArray(int size) {
                return new Button[size];
            }
        };
    }

    /**
     * An in-app notification that adds a display style (DIALOG unless the data says otherwise),
     * optional HTML and a flag for whether it was shown in the notification center; its source
     * type is 1.
     */
    public static class InApp extends Notification {

        private DisplayType mDisplay = DisplayType.DIALOG;
        private String mHtml = null;
        private boolean mCenterDisplayed = false;

        public InApp(String text) {
            super(text);
        }

        public InApp(JSONObject notification) {
            super(notification);
            if (notification != null) {
                mCenterDisplayed = notification.optBoolean(KEY_CENTER_DISPLAYED);
                // optInt gives -1 when the key is missing or not numeric, and only then is the
                // string form parsed. For example, "display": 2 gives FULL_SCREEN, "display":
                // "FULL_SCREEN" goes through the string path to 2 and FULL_SCREEN, and "display":
                // 7 gives DIALOG because only 1 and 2 are mapped.
                int type = notification.optInt(KEY_DISPLAY, -1);
                if (type == -1) {
                    type = getDisplayIntType(notification);
                }
                mDisplay = DisplayType.getDisplayTypeForInt(type);
            } else {
                // Without JSON the style is DIALOG, the style mapped to 1.
                mDisplay = DisplayType.getDisplayTypeForInt(1);
            }
            mHtml = ParseUtils.getStringValueNotNull(notification, KEY_HTML, null);
        }

        /**
         * After the base fields it reads the style name, the HTML and the center flag stored as 1
         * or 0, in the order InApp.writeToParcel writes them. A name that is not a DisplayType
         * constant, such as the empty string written for a null style, throws
         * IllegalArgumentException and falls back to DIALOG.
         */
        public InApp(Parcel parcel) {
            super(parcel);
            try {
                mDisplay = DisplayType.valueOf(parcel.readString());
            } catch (IllegalArgumentException e) {
                mDisplay = DisplayType.DIALOG;
            }
            mHtml = parcel.readString();
            mCenterDisplayed = (parcel.readInt() == 1);
        }

        /**
         * Matching ignores case, so "DIALOG" and "Full_Screen" both match; a missing or unknown
         * string yields 1, the dialog code.
         */
        private static int getDisplayIntType(JSONObject notification) {
            int type = 1;
            String stringType = notification.optString(KEY_DISPLAY, null);
            if (stringType != null) {
                if (stringType.equalsIgnoreCase("dialog")) {
                    type = 1;
                } else if (stringType.equalsIgnoreCase("full_Screen")) {
                    type = 2;
                }
            }
            return type;
        }

        /**
         * This value becomes the referrer type of every action on this notification's buttons.
         */
        @Override
        protected int getSourceType() {
            return 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // An empty string stands for a null style, so the reading side always finds a string
            // to look up.
            out.writeString(mDisplay == null ? "" : mDisplay.name());
            out.writeString(mHtml);
            out.writeInt(mCenterDisplayed ? 1 : 0);
        }

        public DisplayType getDisplayType() {
            return mDisplay;
        }

        public String getHtml() {
            return mHtml;
        }

        /**
         * Adds the HTML when it is non-null, the center flag always, and the style as its integer
         * code (1 or 2), which the JSON constructor reads back directly.
         */
        @Override
        public JSONObject toJson(JSONObject json) {
            json = super.toJson(json);
            putToJson(json, KEY_HTML, mHtml);
            putToJson(json, KEY_CENTER_DISPLAYED, mCenterDisplayed);
            try {
                json.put(KEY_DISPLAY, DisplayType.getIntForDisplayType(mDisplay));
            } catch (JSONException e) {
            }

            return json;
        }

        /**
         * Codes 1 and 2 are the integer forms used in JSON. The two methods convert in each
         * direction, and any other integer maps to DIALOG.
         */
        public enum DisplayType {

            DIALOG, FULL_SCREEN;

            public static int getIntForDisplayType(DisplayType in) {
                int type = 1;
                switch (in) {
                case DIALOG:
                    type = 1;
                    break;
                case FULL_SCREEN:
                    type = 2;
                    break;
                }
                return type;
            }

            public static DisplayType getDisplayTypeForInt(int value) {
                DisplayType type = DIALOG;
                switch (value) {
                case 1:
                    type = DIALOG;
                    break;
                case 2:
                    type = FULL_SCREEN;
                    break;
                }
                return type;
            }

        }

        /**
         * The flag is kept by both writeToParcel and toJson, so a change made after construction
         * survives either form.
         */
        public void setNotificationDisplayedInCenter(boolean displayedInCenter) {
            mCenterDisplayed = displayedInCenter;
        }

        public boolean getNotificationDisplayedInCenter() {
            return mCenterDisplayed;
        }

    }

    /**
     * A notification-center entry that adds long text, an icon URL and a default action, with
     * source type 2. The JSON constructor keeps at most one default action, stored in a list that
     * is parcelled with writeTypedList.
     */
    public static class NotificationCenter extends Notification {

        private String mLongText = null;
        private String mIconUrl = null;
        private ArrayList<Action> mDefaultAction = null;

        public NotificationCenter(String text) {
            super(text);
        }

        /**
         * Long text and icon URL are looked up under the camel-case key and then under the
         * snake-case spelling. The action that is built gets source type 2 as its referrer type.
         */
        public NotificationCenter(JSONObject notification) {
            super(notification);
            mLongText = ParseUtils.getStringValueNotNull(notification, KEY_LONG_TEXT, null);
            if (mLongText == null) {
                mLongText = ParseUtils.getStringValueNotNull(notification, "long_text", null);
            }
            mIconUrl = ParseUtils.getStringValueNotNull(notification, KEY_ICON_URL, null);
            if (mIconUrl == null) {
                mIconUrl = ParseUtils.getStringValueNotNull(notification, "icon_url", null);
            }
            // default_action is consulted only when defaultAction is missing or not an object; if
            // both are missing, mDefaultAction stays null.
            JSONObject action = notification.optJSONObject(KEY_DEFAULT_ACTION);
            if (action != null) {
                Action defAction = ActionBuilder.getAction(action);
                if (defAction != null) {
                    defAction.mActionPageChangedReferrerType = getSourceType();
                    mDefaultAction = new ArrayList<Action>();
                    mDefaultAction.add(defAction);
                }
            } else {
                action = notification.optJSONObject("default_action");
                if (action != null) {
                    Action defAction = ActionBuilder.getAction(action);
                    if (defAction != null) {
                        defAction.mActionPageChangedReferrerType = getSourceType();
                        mDefaultAction = new ArrayList<Action>();
                        mDefaultAction.add(defAction);
                    }
                }
            }
        }

        /**
         * Reads long text, the default actions and then the icon URL, after the base fields, matching
         * writeToParcel; the icon URL comes last, so a parcel written without it reads null. After
         * this the default-action list is non-null but may be empty.
         */
        public NotificationCenter(Parcel parcel) {
            super(parcel);
            mLongText = parcel.readString();
            if (mDefaultAction == null) {
                mDefaultAction = new ArrayList<Action>();
            }
            parcel.readTypedList(mDefaultAction, Action.CREATOR);
            mIconUrl = parcel.readString();
        }

        /**
         * This value becomes the referrer type of the default action and of every button action.
         */
        @Override
        protected int getSourceType() {
            return 2;
        }

        /**
         * Long text, the default actions and the icon URL follow the base fields, in the order the
         * Parcel constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mLongText);
            out.writeTypedList(mDefaultAction);
            out.writeString(mIconUrl);
        }

        public String getLongText() {
            return mLongText;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        /**
         * When no list exists, as after the String constructor or after JSON with no default
         * action, this returns a new list holding one OpenApp action with referrer type 0. The
         * list is rebuilt on each call, so changes to it are not kept. A parcel-restored list is
         * returned as it is, even when empty.
         */
        public ArrayList<Action> getDefaultAction() {
            if (mDefaultAction != null) {
                return mDefaultAction;
            }

            ArrayList<Action> defaultAction = new ArrayList<Notification.Action>();
            defaultAction.add(new Notification.Action.OpenApp((JSONObject) null));

            return defaultAction;
        }

        /**
         * Only the first default action is written, as a single object under defaultAction, which
         * matches the one-element list the JSON constructor builds.
         */
        @Override
        public JSONObject toJson(JSONObject json) {
            json = super.toJson(json);
            putToJson(json, KEY_LONG_TEXT, mLongText);
            putToJson(json, KEY_ICON_URL, mIconUrl);
            if (mDefaultAction != null && mDefaultAction.size() > 0) {
                Action defAction = mDefaultAction.get(0);
                try {
                    json.put(KEY_DEFAULT_ACTION, defAction.toJson(null));
                } catch (JSONException e) {
                }
            }
            return json;
        }

    }

    /**
     * An action run from a button or as a default action. Its private constructors limit
     * subclasses to classes nested in Notification. It parcels its class name, type name and
     * referrer type, and each subclass appends its own fields. The referrer type starts at 0 and
     * is set by Button or NotificationCenter after ActionBuilder returns.
     */
    public static abstract class Action implements Parcelable {

        protected ActionType mType;
        protected int mActionPageChangedReferrerType;

        private Action(ActionType type) {
            mType = type;
            mActionPageChangedReferrerType = 0;
        }

        /**
         * An unknown type name throws IllegalArgumentException, which leaves the type null and the
         * referrer 0.
         */
        private Action(Parcel parcel) {
            try {
                mType = ActionType.valueOf(parcel.readString());
                mActionPageChangedReferrerType = parcel.readInt();
            } catch (IllegalArgumentException e) {
                mType = null;
                mActionPageChangedReferrerType = 0;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(getClass().getName());
            out.writeString(mType == null ? "" : mType.name());
            out.writeInt(mActionPageChangedReferrerType);
        }

        public ActionType getType() {
            return mType;
        }

        public int getActionPageChangedReferrerType() {
            return mActionPageChangedReferrerType;
        }

        /**
         * The type is written as its integer code (1, 2 or 5), the form ActionBuilder reads back,
         * and the referrer under source_type; subclasses then add their meta object.
         */
        public JSONObject toJson(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            try {
                json.put(KEY_TYPE, ActionType.getIntForActionType(mType));
                json.put(KEY_SOURCE_TYPE, mActionPageChangedReferrerType);
            } catch (JSONException e) {
            }
            return json;
        }

        /**
         * Works like Notification.CREATOR: it reads the class name, calls that class's public
         * Parcel constructor, and gives null if any of the caught reflection failures occurs.
         */
        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                Action action = null;
                try {
                    Class<?> actionClass = Class.forName(in.readString());
                    Constructor<?> ctor = actionClass.getConstructor(Parcel.class);
                    action = (Action) ctor.newInstance(in);
                } catch (ClassNotFoundException e) {
                } catch (InvocationTargetException e) {
                } catch (NoSuchMethodException e) {
                } catch (InstantiationException e) {
                } catch (IllegalAccessException e) {
                }
                return action;
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        /**
         * Carries nothing beyond its type: the JSON constructor ignores the meta object it
         * receives, and both overrides only delegate to Action.
         */
        public static class OpenApp extends Action {

            private OpenApp(JSONObject action) {
                super(ActionType.OPEN_APP);
            }

            public OpenApp(Parcel parcel) {
                super(parcel);
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                super.writeToParcel(out, flags);
            }

            @Override
            public JSONObject toJson(JSONObject json) {
                json = super.toJson(json);
                return json;
            }

        }

        /**
         * Holds a relative path taken from the meta object's relative key. toJson nests the path
         * back under meta, so passing its output to ActionBuilder.getAction gives an OPEN_ADMIN
         * action with the same path.
         */
        public static class OpenAdmin extends Action {

            private static final String KEY_RELATIVE = "relative";
            private String mRelativePath = null;

            private OpenAdmin(JSONObject action) {
                super(ActionType.OPEN_ADMIN);
                if (action != null) {
                    mRelativePath = ParseUtils.getStringValueNotNull(action, KEY_RELATIVE, null);
                }
            }

            /**
             * Reads the path after the base fields, in the same order writeToParcel writes it.
             */
            public OpenAdmin(Parcel parcel) {
                super(parcel);
                mRelativePath = parcel.readString();
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                super.writeToParcel(out, flags);
                out.writeString(mRelativePath);
            }

            @Override
            public JSONObject toJson(JSONObject json) {
                json = super.toJson(json);
                JSONObject meta = new JSONObject();
                putToJson(meta, KEY_RELATIVE, mRelativePath);
                try {
                    json.put(KEY_META, meta);
                } catch (JSONException e) {
                }
                return json;
            }

            public String getRelativePath() {
                return mRelativePath;
            }

        }

        /**
         * A NAVIGATE_TO_PAGE action holding page, tab and item ids, each read from meta under its
         * camel-case key with a snake-case fallback. For example {"page_id": "p1"} gives page p1
         * with tab and item null. toJson writes only the non-null ids, under the camel-case keys.
         */
        public static class JumpToPage extends Action {
            private static final String KEY_ITEM_ID = "itemId";
            private static final String KEY_TAB_ID = "tabId";
            private static final String KEY_PAGE_ID = "pageId";

            private String mPageId = null;
            private String mTabId = null;
            private String mItemTd = null;

            private JumpToPage(JSONObject action) {
                super(ActionType.NAVIGATE_TO_PAGE);
                if (action != null) {
                    mPageId = ParseUtils.getStringValueNotNull(action, KEY_PAGE_ID, null);
                    if (mPageId == null) {
                        mPageId = ParseUtils.getStringValueNotNull(action, "page_id", null);
                    }
                    mTabId = ParseUtils.getStringValueNotNull(action, KEY_TAB_ID, null);
                    if (mTabId == null) {
                        mTabId = ParseUtils.getStringValueNotNull(action, "tab_id", null);
                    }
                    mItemTd = ParseUtils.getStringValueNotNull(action, KEY_ITEM_ID, null);
                    if (mItemTd == null) {
                        mItemTd = ParseUtils.getStringValueNotNull(action, "item_id", null);
                    }
                }
            }

            /**
             * Reads page, tab and item ids in the order writeToParcel writes them.
             */
            public JumpToPage(Parcel parcel) {
                super(parcel);
                mPageId = parcel.readString();
                mTabId = parcel.readString();
                mItemTd = parcel.readString();
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                super.writeToParcel(out, flags);
                out.writeString(mPageId);
                out.writeString(mTabId);
                out.writeString(mItemTd);
            }

            @Override
            public JSONObject toJson(JSONObject json) {
                json = super.toJson(json);
                JSONObject meta = new JSONObject();
                putToJson(meta, KEY_PAGE_ID, mPageId);
                putToJson(meta, KEY_TAB_ID, mTabId);
                putToJson(meta, KEY_ITEM_ID, mItemTd);
                try {
                    json.put(KEY_META, meta);
                } catch (JSONException e) {
                }
                return json;
            }

            public String getPageId() {
                return mPageId;
            }

            public String getTabId() {
                return mTabId;
            }

            public String getItemId() {
                return mItemTd;
            }

        }

        /**
         * Codes 1, 2 and 5 are the JSON forms of the three types. getActionTypeForInt maps any
         * other code, such as 0 or 3, to OPEN_APP.
         */
        public enum ActionType {

            OPEN_APP, NAVIGATE_TO_PAGE, OPEN_ADMIN;

            public static int getIntForActionType(ActionType in) {
                int type = 1;
                switch (in) {
                case OPEN_APP:
                    type = 1;
                    break;
                case NAVIGATE_TO_PAGE:
                    type = 2;
                    break;
                case OPEN_ADMIN:
                    type = 5;
                    break;
                }
                return type;
            }

            public static ActionType getActionTypeForInt(int value) {
                ActionType type = OPEN_APP;
                switch (value) {
                case 1:
                    type = OPEN_APP;
                    break;
                case 2:
                    type = NAVIGATE_TO_PAGE;
                    break;
                case 5:
                    type = OPEN_ADMIN;
                    break;
                }
                return type;
            }

        }

    }

    /**
     * Builds one Action from a JSON object. The type is read as an integer, or, when it is missing
     * or not numeric, from a name matched without regard to case. An unrecognised name gives 0,
     * which maps to OPEN_APP. For example {"type": "open_admin", "meta": {"relative": "x"}} yields
     * an OpenAdmin with path x. Only the meta sub-object, which may be null, reaches the subclass
     * constructor, and null input returns null.
     */
    private static final class ActionBuilder {
        public static Action getAction(JSONObject action) {
            Action a = null;
            if (action != null) {
                int type = action.optInt(KEY_TYPE, -1);
                if (type == -1) {
                    type = getIntType(action);
                }
                JSONObject meta = action.optJSONObject(KEY_META);
                switch (Action.ActionType.getActionTypeForInt(type)) {
                case OPEN_APP:
                    a = new Action.OpenApp(meta);
                    break;
                case NAVIGATE_TO_PAGE:
                    a = new Action.JumpToPage(meta);
                    break;
                case OPEN_ADMIN:
                    a = new Action.OpenAdmin(meta);
                    break;
                default:
                    a = new Action.OpenApp(meta);
                }
            }
            return a;
        }

        private static int getIntType(JSONObject action) {
            int type = 0;
            String stringType = action.optString(KEY_TYPE, null);
            if (stringType != null) {
                if (stringType.equalsIgnoreCase("open_app")) {
                    type = 1;
                } else if (stringType.equalsIgnoreCase("navigate_to_page")) {
                    type = 2;
                } else if (stringType.equalsIgnoreCase("open_admin")) {
                    type = 5;
                }
            }
            return type;
        }
    }

}
