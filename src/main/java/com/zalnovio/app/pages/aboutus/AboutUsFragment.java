/*
 * Renders an About Us page from the first content item of its controller's page data. onCreateView
 * builds a description section (image, name, title, about text, and a description that collapses
 * behind a translated "read more" link). It also builds a features section with one item per
 * extended detail: plain text, HTML in a WebView, or opening hours grouped by day. A header of
 * share and link buttons goes on the description when the content has no extended details, and the
 * features container is then removed. Otherwise the header tops the features list. The multi-pane
 * flag from setMultiPaneDisplay picks the layout, the pane weights and the content-type styling.
 */
package com.zalnovio.app.pages.aboutus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AboutUsFragment extends ConduitFragment implements IMultiPaneSupport {

    private IAboutUsController mController ;
    private View root ;
    /**
     * Read once when the fragment is created; every layout and gravity choice below depends on it.
     */
    private boolean mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
    private boolean mMultiPaneSupport;
    //The device first day of week, according to our requirements should be 1(SUNDAY)
    public static final int FIRST_DAY_OF_WEEK_DEFAULT = Calendar.SUNDAY;
    /**
     * Start-side alignment for text views: right in RTL, left otherwise.
     */
    private int mGravity = (mIsRtl? Gravity.RIGHT : Gravity.LEFT);
    
    /**
     * onCreateView dereferences the controller, so it must not be null.
     */
    public AboutUsFragment(IAboutUsController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        int layout = R.layout.about_us_container;
        // setMultiPaneDisplay has to be called before this point to get the side-by-side layout.
        if(isMultiPaneDisplay()){
        	layout = mIsRtl ? R.layout.about_us_container_multi_pane_rtl : R.layout.about_us_container_multi_pane_ltr;
        }
        root = inflater.inflate(layout, container, false);
        // Only content index 0 is shown. If it is null, both builders return without adding
        // anything.
        final IAboutUsPageData.IAboutUsContent content = mController.getIPageData().getContent(0);
        buildDescription(root, content);
        buildFeatures(root, content);
		// Runs after the builders, because buildDescription may already have removed the features
		// container, and the weights are applied only when both containers remain.
		setPaneByConfiguration(getResources().getConfiguration());
        
		// Comes after both builders so the views they add are already in the tree when colors are
		// applied.
		LayoutApplier.getInstance().applyColors(root);
		View div = root.findViewById(R.id.screen_divider);
		LayoutApplier.getInstance().setListDividerForTag(div, "clr_navSidebar_scrnDiv_bg", !mIsRtl);
		
        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPaneByConfiguration(newConfig);
    }

    /**
     * Applies only in multi-pane mode. In portrait the split is 0.45 to 0.55 (sum 1.0). In
     * landscape the weights are 1 and 2, so the description gets one third of a sum of 3.0. The
     * root must be a LinearLayout with both containers present, or nothing changes.
     */
    private void setPaneByConfiguration(Configuration newConfig) {
        if( isMultiPaneDisplay()){
        	View desc = root.findViewById(R.id.about_us_description_container);
            View actions = root.findViewById(R.id.about_us_features_container);

            float desWeight;
            float actionsWeight;

            if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                desWeight = 0.45F;
                actionsWeight = 0.55F;
            } else {
                desWeight = 1.0F;
                actionsWeight = 2.0F;
            }

            if(desc != null && actions != null && root instanceof LinearLayout){
                ((LinearLayout)root).setWeightSum(desWeight + actionsWeight);
                ((LinearLayout.LayoutParams)desc.getLayoutParams()).weight = desWeight;
                ((LinearLayout.LayoutParams)actions.getLayoutParams()).weight = actionsWeight;
            }
        }
    }

    /**
     * buildDescription passes the fragment's root field here, so the image is looked up in the
     * inflated layout. A blank URL skips loading.
     */
    private void loadDescriptionImageByConfiguration(View root,String imageUrl) {
        if (Utils.Strings.isBlankString(imageUrl)) {
            return;
        }
        AQuery img = new AQuery(root);
        ImageLoader.getInstance().loadImage(img.id(R.id.image).getImageView(), imageUrl);
    }

    private static final int ACTIONS_ON_DESCRIPTION = 0;
    private static final int ACTIONS_ON_FEATURES = 1;

    /**
     * Null content, or content with no extended details, puts the share header on the description.
     */
    private static int placeActionsOn(IAboutUsPageData.IAboutUsContent content) {
        if (content != null) {
            if (content.numberOfExtendedDetails() > 0) {
                return ACTIONS_ON_FEATURES;
            }
        }
        return ACTIONS_ON_DESCRIPTION;
    }

    /**
     * Blank strings hide their views through setTextIfNotEmpty.
     */
    private void buildDescription(View root, IAboutUsPageData.IAboutUsContent content) {
        if (content == null)
            return;
        loadDescriptionImageByConfiguration(this.root, content.getImageUrl());
        setTextIfNotEmpty(root, R.id.name, content.getName());
        setTextIfNotEmpty(root, R.id.title, content.getTitle());
        setTextIfNotEmpty(root, R.id.about, content.getAbout());
        // Stays true only when the header goes to the features pane; that case alone lets a
        // multi-pane description show all its lines.
        boolean needToInflateShowMore = true;
        if (placeActionsOn(content) == ACTIONS_ON_DESCRIPTION) {
            needToInflateShowMore = false;
            Context context = root.getContext();
            ViewGroup descriptionContainer = (ViewGroup) root.findViewById(R.id.about_us_description);
            // The features container is removed only after the header was actually added to the
            // description.
            View view = buildHeader(context, content);
            if (descriptionContainer != null && view != null) {
                descriptionContainer.addView(view);
                View actionsParent = root.findViewById(R.id.about_us_features_container);
                if (actionsParent != null && root instanceof ViewGroup) {
                    ((ViewGroup) root).removeView(actionsParent);
                }
            }
        }
        // The translated description title is shown only when the description text is not blank;
        // otherwise the title is hidden.
        final TextView description_title = (TextView) root.findViewById(R.id.description_title);
        if (setTextIfNotEmpty(root, R.id.description, content.getDescription())) {
            if (description_title != null) {
                final Injector injector = Injector.getInstance();
                ILocalization loc = injector.inject(ILocalization.class);
                final String descTitle = loc.getTranslatedString("{$HtmlTextAboutUsDescriptionTitle}",content.getCustomTranslation(), null);
                description_title.setText(descTitle);
                description_title.setGravity(mGravity);
                description_title.setVisibility(View.VISIBLE);
            }
            final EllipsizingTextView description = (EllipsizingTextView) root.findViewById(R.id.description);
            // The description's height follows the features pane here, so the line limit is
            // lifted.
            if (isMultiPaneDisplay() && needToInflateShowMore) { // if there is actions layout in multiPane, the height of the description will be relevant to this layout's height
                description.setMaxLines(Integer.MAX_VALUE);
            } else {
                final TextView showMore = (TextView) root.findViewById(R.id.show_more);
                // Waits for a size change because the line count is known only once a Layout
                // exists. Above description_lines_max lines, the text is clamped and the "read
                // more" link is shown; clicking it hides the link and lifts the limit. The
                // listener removes itself after the first pass that has a layout, so the check
                // runs once.
                description.setOnSizeChangedListener(new OnSizeChangedListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                        final int lines = getResources().getInteger(R.integer.description_lines_max);

                        if (description.getLayout() != null) {
                            if (description.getLayout().getLineCount() > lines) {
                                description.setMaxLines(lines);
                                final Injector injector = Injector.getInstance();
                                ILocalization loc = injector.inject(ILocalization.class);
                                final String readMoreTxt = loc.getTranslatedString("{$HtmlTextAboutUsReadMore}",content.getCustomTranslation(), null);
                                showMore.setText(readMoreTxt);
                                showMore.setVisibility(View.VISIBLE);
                                showMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showMore.setVisibility(View.GONE);
                                        description.setMaxLines(Integer.MAX_VALUE);
                                    }
                                });
                            }
                            description.setOnSizeChangedListener(null);
                        }
                    }
                });
            }
        } else {
            if (description_title != null)
                description_title.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for a TextView given non-blank text. A found view that is not a TextView,
     * or gets blank text, is hidden.
     */
    private boolean setTextIfNotEmpty(View parent, int id, String txt){
        final View res = parent.findViewById(id);
        if(res != null) {
            if(!Utils.Strings.isBlankString(txt) && res instanceof TextView) {
                res.setVisibility(View.VISIBLE);
                TextView txtV = ((TextView)res);
                txtV.setText(txt);
                txtV.setGravity(mGravity);
                return true;
            } else {
                res.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Returns early when the about_us_actions layout is absent from the inflated tree.
     */
    private void buildFeatures(View root, IAboutUsPageData.IAboutUsContent content) {
        if(root == null || content == null)
            return;

        final LinearLayout featuresLayout = (LinearLayout) root.findViewById(R.id.about_us_actions);
        if (featuresLayout == null)
            return;
        Context context = root.getContext();
        // This is the counterpart of buildDescription: the header comes first in the features list
        // whenever extended details exist.
        if (placeActionsOn(content) == ACTIONS_ON_FEATURES) {
            View view = buildHeader(context, content);
            if (view != null) {
                featuresLayout.addView(view);
            }
        }
        int count = content.numberOfExtendedDetails();
        if (count > 0) {
            JSONObject customTranslation = content.getCustomTranslation();
            for (int i = 0; i < count; ++i) {
                buildListItem(featuresLayout, context, content.getExtendedDetail(i), customTranslation);
            }
        }
    }

    /**
     * Inflated with no parent, so the caller attaches it. Each button is hidden when its link is
     * blank. The email address is given a "mailto:" prefix only when it is non-blank, so a blank
     * address still hides the button.
     */
    private View buildHeader(Context context, IAboutUsPageData.IAboutUsContent content) {
        View view = LayoutInflater.from(context).inflate(R.layout.about_us_share_actions_flow, null);
        setActionButton(view, R.id.twitter_button, content.getTwitterActionLink(), null);
        setActionButton(view, R.id.facebook_button, content.getFacebookActionLink(), null);
        setActionButton(view, R.id.linkedin_button, content.getLinkedInActionLink(), null);
        setActionButton(view, R.id.link_button, content.getWebSite(), null);
        setActionButton(view, R.id.email_button, Utils.Strings.isBlankString(content.getEmailActionLink()) ? null : "mailto:" + content.getEmailActionLink(), null);
        return view;
    }

    /**
     * A null listener falls back to opening the link in the app's internal browser.
     */
    private static void setActionButton(View root, int id, String link, View.OnClickListener onClickListener) {
        if (root == null)
            return;
        final View res = root.findViewById(id);
        if (res != null){
            if (Utils.Strings.isBlankString(link)) {
                res.setVisibility(View.GONE);
            } else {
            	res.setVisibility(View.VISIBLE);
                res.setOnClickListener(onClickListener == null ? new OpenInternalClick(link) : onClickListener);
            }
        }
    }

    /**
     * Holds one link per button and opens it in the app's internal browser on click.
     */
    private static class OpenInternalClick implements View.OnClickListener {
        private String mLink;

        private OpenInternalClick(String link) {
            mLink = link;
        }

        @Override
        public void onClick(View v) {
            Utils.Navigation.openInternalBrowser(v.getContext(), mLink, true, null, null);
        }
    }

    /**
     * Each item gets its icon and translated title first. The data type, compared
     * case-insensitively, then decides what fills its container: "text" and "list" give plain
     * text, "html" gives a WebView, and "hours" gives the opening hours. Any other type leaves the
     * container empty, but the item is still added.
     */
    private void buildListItem(LinearLayout featuresLayout, Context context, IAboutUsPageData.IDetailItem detailItem, JSONObject customTranslation) {
        // Inflate the layout for each item
        LayoutInflater inflater = LayoutInflater.from(context);

        // Picks the item layout for the text direction. The content-type placeholder becomes
        // contTypeA in multi-pane mode and contTypeB otherwise.
        int featureLayout = mIsRtl ? R.layout.about_us_feature_item_rtl : R.layout.about_us_feature_item_ltr;
        View featureItemView = inflater.inflate(featureLayout, null);
        //set proper cont. type for the feature item
        if(mMultiPaneSupport){
        	Utils.UI.changeContType(featureItemView, "%contTypeReplace%", "contTypeA");
        }else{
        	Utils.UI.changeContType(featureItemView, "%contTypeReplace%", "contTypeB");
        }
        AQuery q = new AQuery(featureItemView);
        final ImageView icon = (ImageView)featureItemView.findViewById(R.id.icon);
        ImageLoader.getInstance().loadImage(icon, Utils.UI.getIconUrl(detailItem.getIcon()));
        
        Injector injector = Injector.getInstance();
        ILocalization loc = injector.inject(ILocalization.class);
        final String titleTxt = loc.getTranslatedString(detailItem.getTitle(), customTranslation, null);
        q.id(R.id.title).text(titleTxt);
        LinearLayout container = (LinearLayout) featureItemView.findViewById(R.id.container);
        if (container != null) {
            String type = detailItem.getDataType();
            if (type.equalsIgnoreCase("text") ||
                type.equalsIgnoreCase("list")) {
                buildTextItem(inflater, container, detailItem.getText());
            } else if (type.equalsIgnoreCase("html")) {
                buildHTMLItem(inflater, container, detailItem.getText());
            } else if (type.equalsIgnoreCase("hours")) {
                loc = Injector.getInstance().inject(ILocalization.class);
                IAboutUsPageData.IAboutUsOpeningDates openingDates = detailItem.getHours();
                // An always-open entry shows one translated line. A null or empty hours list shows
                // a "no hours" line. Anything else is grouped by day.
                if (openingDates.isAlwaysOpen()) {
                    buildTextItem(inflater, container, loc.getTranslatedString("{$HtmlTextAboutUsItemHoursAlwaysOpen}", customTranslation, null));
                } else {
                    List<IAboutUsPageData.IAboutUsOpeningHours> openingHoursList = openingDates.getOpeningHours();
                    if (openingHoursList == null || openingHoursList.size() <= 0) {
                        buildTextItem(inflater, container, loc.getTranslatedString("HtmlTextAboutUsItemHoursNoHours", customTranslation, null));
                    } else {
                        final String[] names = Utils.DateTime.getDaysNames(customTranslation);
                        buildHoursItem(inflater, container, names, openingHoursList);
                    }
                }
            }
        }

        //add all features to their container
        featuresLayout.addView(featureItemView);
    }

    private void buildTextItem(LayoutInflater inflater, LinearLayout container, CharSequence text) {
        TextView tv = (TextView) inflater.inflate(R.layout.about_us_item_text, container, false);
        if(mMultiPaneSupport){
        	Utils.UI.changeContType(tv, "%contTypeReplace%", "contTypeA");
        }else{
        	Utils.UI.changeContType(tv, "%contTypeReplace%", "contTypeB");
        }
        tv.setGravity(mGravity);
        tv.setText(text);
        container.addView(tv);
    }

    @SuppressLint("NewApi")
	private void buildHTMLItem(LayoutInflater inflater, LinearLayout container, String html) {
        WebView wv = (WebView) inflater.inflate(R.layout.about_us_item_html, container, false);

        final String stackedHTML = Utils.UI.wrapHTMLWithStyle(getResources(), html, mIsRtl, null, null, null, null, null);
        wv.loadDataWithBaseURL(null, stackedHTML, "text/html", "UTF-8", null);
        wv.setBackgroundColor(Color.TRANSPARENT);

        if (DeviceSettings.isKindle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        container.addView(wv);

        // On Kindle without a features container, the description container is tagged with the
        // contTypeA background key before onCreateView applies colors.
        if (DeviceSettings.isKindle() && root.findViewById(R.id.about_us_features_container) == null) {
            View v = root.findViewById(R.id.about_us_description_container);
            if (v != null) {
                v.setTag("clr_contTypeA_bg");
            }
        }
    }

	/**
	 * Each opening-hours entry is added to the list of every day it names, so one entry can appear
	 * under several days. The seven lookups start from firstDayOfWeek. Key = (i + first) % 7,
	 * raised by 7 when it falls below first, with key + 7 tried when the key is missing. The label
	 * index is key % 7. Example with first = 1: i = 0..5 gives keys 1..6, and i = 6 gives 7 % 7 =
	 * 0, raised to 7, labeled names[0].
	 */
	private void buildHoursItem(LayoutInflater inflater, LinearLayout container, final String[] names, List<IAboutUsPageData.IAboutUsOpeningHours> openingHoursList) {
		final int firstDayOfWeek = DateTimeFormatter.getFirstDayOfWeek();
		// group the opening hours by day
		Map<Integer, List<IAboutUsPageData.IAboutUsOpeningHours>> daysHoursList = new HashMap<Integer, List<IAboutUsPageData.IAboutUsOpeningHours>>(7);
		List<Integer> daysList;
		List<IAboutUsPageData.IAboutUsOpeningHours> dayHoursList;
		for (IAboutUsPageData.IAboutUsOpeningHours openingHours : openingHoursList) {
			daysList = openingHours.getDays();
			for (int day : daysList) {
				dayHoursList = daysHoursList.get(day);
				if (dayHoursList == null) {
					dayHoursList = new ArrayList<IAboutUsPageData.IAboutUsOpeningHours>();
					daysHoursList.put(day, dayHoursList);
				}
				dayHoursList.add(openingHours);
			}
		}
		for (int i=0; i<7; ++i) {
			int day = (i+firstDayOfWeek)%7;
			if (day < firstDayOfWeek) {
				day += 7;
			}            
			dayHoursList = daysHoursList.get(day);
			if (dayHoursList == null) {
				day = day + 7;
				dayHoursList = daysHoursList.get(day);
			}
			// Days with no entries produce no row.
			if (dayHoursList != null && dayHoursList.size() > 0) {

				int dayLayout = R.layout.about_us_item_hours_ltr;
				if(mIsRtl){
					dayLayout = R.layout.about_us_item_hours_rtl;
				}
                View dayLayoutView = inflater.inflate(dayLayout, container, false);
                //set proper cont. type for the item
                String txtColorKey;
                if(mMultiPaneSupport){
                	Utils.UI.changeContType(dayLayoutView, "%contTypeReplace%", "contTypeA");
                	txtColorKey = "clr_contTypeA_txt";
                }else{
                	Utils.UI.changeContType(dayLayoutView, "%contTypeReplace%", "contTypeB");
                	txtColorKey = "clr_contTypeB_txt";
                }

				TextView dayTV = (TextView) dayLayoutView.findViewById(R.id.days_text);
				ViewGroup hoursContainer = (ViewGroup) dayLayoutView.findViewById(R.id.hours_text_container);
				Context context = hoursContainer.getContext();
				// The size is in pixels, so COMPLEX_UNIT_PX below keeps it from being scaled
				// again.
				float textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_1);
				for (IAboutUsPageData.IAboutUsOpeningHours openingHours : dayHoursList) {
					TextView hoursTV = new TextView(context);
					//set proper color for hours text
					hoursTV.setTag(txtColorKey);
					hoursTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					// Each entry on a day becomes its own "start - end" line, aligned to the end
					// side: right for LTR, left for RTL.
					String hoursText = DateTimeFormatter.formatTimeList(openingHours.getStartHour()) + " - " + DateTimeFormatter.formatTimeList(openingHours.getEndHour());
					hoursTV.setText(hoursText);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = mIsRtl ? Gravity.LEFT : Gravity.RIGHT;
					hoursContainer.addView(hoursTV, params);
				}
				dayTV.setText(names[day % 7]);
				container.addView(dayLayoutView);
			}
		}
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPane) {
		mMultiPaneSupport = multiPane;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}
}
