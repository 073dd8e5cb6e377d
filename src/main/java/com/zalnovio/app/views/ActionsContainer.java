/*
 * Builds a row of icon buttons for page actions and moves the actions that don't fit into an
 * overflow popup. buildAction sorts the caller's list with mActionsComparator and adds icon
 * buttons up to the display limit. Every action it does not add goes into a popup, which opens
 * from an extra overflow button. Both kinds of button are made by createActionButton, which
 * ignores clicks while the container is disabled; otherwise a click toggles the action, reloads
 * its icon and then runs a callback. setIsRtl must be called before buildAction, because the flag
 * decides whether buttons are prepended and is also passed to the popup.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActionsContainer extends LinearLayout {
	
	/**
	 * Number of icon buttons shown before the rest overflow. A limit of 0 with a single action
	 * still shows that action, because of the one-extra rule in buildAction.
	 */
	private int mActionsLimit = 1;
	private boolean mIsRtl;
	private PopupWindow mMorePopup = null;

	public ActionsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActionsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionsContainer(Context context) {
		super(context);
	}

	public void setActionDisplayLimit(int limit) {
		this.mActionsLimit = limit;	
	}

	public int getActionDisplayLimit() {
		return this.mActionsLimit;
	}

	public void setIsRtl(boolean isRtl) {
		this.mIsRtl = isRtl;
	}
	
	public boolean getIsRtl() {
		return this.mIsRtl;
	}
	
	/**
	 * The comparator used for sorting the action items.  
	 * Items are sorted in descending order with text-only items coming last. 
	 */
	private Comparator<IPageEnvironment.Action> mActionsComparator = new Comparator<IPageEnvironment.Action>() {
		@Override
		public int compare(IPageEnvironment.Action first,
				IPageEnvironment.Action second) {
			// An item without an icon always sorts after one with an icon; otherwise higher
			// priority sorts first. Equal priorities compare as 0, so their relative order
			// is left to the sort.
			if ((first.getIconRes() == 0) != (second.getIconRes() == 0))
				return first.getIconRes() == 0 ? 1 : -1;
			if (first.getPriority() > second.getPriority())
				return -1;
			else if (first.getPriority() < second.getPriority())
				return 1;
			return 0;
		}
	};
	
	public void buildAction(List<IPageEnvironment.Action> actions) {
		int actionsSize = actions.size();

		// An empty list returns at once, so the existing buttons and mMorePopup stay as they were.
		if (actionsSize == 0)
			return;
		
		// Remove listeners from current views
		int childCount = this.getChildCount();
		// The old buttons' listeners hold their actions and this container, so they are detached
		// before the views are dropped.
		for (int i = 0; i < childCount; i++)
			getChildAt(i).setOnClickListener(null);
		
		this.removeAllViews();
		// Sorts the caller's list in place; the popup's sublist below reads that same reordered
		// list.
		Collections.sort(actions, mActionsComparator);
		
		// With limit 3 and 4 actions, actionsToShow goes from 3 to 4, so no overflow button stands
		// in for a single action. With 5 actions it stays 3, and 2 actions go to the popup.
		int actionsToShow = mActionsLimit > actionsSize ? actionsSize : mActionsLimit;
		
		// Add +1 if there's only one action more than the limit
		if (actionsToShow == actionsSize - 1)
			actionsToShow = actionsSize;
		
		Action currentAction = actions.get(0);
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		int actionsAdded = 0;
		// The loop stops at the first action with no icon or with priority 0 or less. That action
		// and every action after it go to the popup, even later ones that have icons.
		while(actionsAdded < actionsToShow && 
			  currentAction.getIconRes() != 0 &&
			  currentAction.getPriority() > 0) {
			
			View button = createActionButton(currentAction, inflater, this); 
			if (mIsRtl)
				this.addView(button, 0);
			else
				this.addView(button);
			
			// The guard prevents reading past the end once every action is shown; the loop then
			// ends because actionsAdded has reached actionsToShow.
			if (++actionsAdded < actionsSize)
				currentAction = actions.get(actionsAdded);
		}
		
		if (actionsAdded != actionsSize) {
			// subList is a view backed by the sorted caller's list, not a copy.
			List<Action> moreActions = actions.subList(actionsAdded, actionsSize);
			
			
			AdapterView.OnItemClickListener miCallback = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!ActionsContainer.this.isEnabled())
						return;
						
					// The cast expects every item in the popup's adapter to be an Action.
					Action clickedAction = (Action) parent.getAdapter().getItem(position);
					if (clickedAction != null) {
						clickedAction.toggle();
						if (clickedAction.getResponder() != null)
							clickedAction.getResponder().onActionPressed(clickedAction);
					}
				}
			};

			// The popup is kept in a field so the overflow button's listener can show or hide the
			// one from the latest build.
			mMorePopup = PopupUtils.getPopupWindow(context, moreActions, mIsRtl, miCallback);

			// A synthetic action with priority 0 that only carries the overflow icon. It goes
			// through the four-argument createActionButton, so a click toggles it and then shows
			// or hides the popup.
			Action moreAction = new Action.Builder().
					setActionIcon(R.drawable.ic_action_overflow).
					setActionId(1).
					setActionPriority(0).
					build();
			View button = createActionButton(moreAction, inflater, this, new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupUtils.handlePopupWindowDisplaying(mMorePopup, v, (View)v.getParent());
				}
			});
			button.setTag("clr_appHeaderAndroid_icn");
			
			if (mIsRtl)
				this.addView(button, 0);
			else
				this.addView(button);
		}
		else {
			mMorePopup = null;
		}
		
		// Colours are applied after every child has been added, so the new buttons are included.
		LayoutApplier.getInstance().applyColors(this);
		requestLayout();
	}
	
	/**
	 * The default callback only forwards the press to the action's responder, if it has one.
	 */
	private View createActionButton(final Action action, LayoutInflater inflater, ViewGroup parent) {
		return createActionButton(action, inflater, parent, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action.getResponder() != null)
					action.getResponder().onActionPressed(action);
			}
		});
	}
	
	private View createActionButton(final Action action, LayoutInflater inflater, ViewGroup parent,
			final OnClickListener callback) {
	
		// The button is inflated against the parent for its layout params, but not attached, so
		// the caller can choose where it goes (at the front for RTL).
		final BadgeImageView button = (BadgeImageView) inflater.inflate(
				R.layout.action_bar_item_icon, parent, false);
		
		button.setImageResource(action.getIconRes());
			
		// Set badge properties.
		button.setBadgeCenter(action.getBadgeCenter());
		button.setBadgeTextColorTag(action.getBadgeTextColorTag());
		// A badge colour of -1 leaves that badge colour at the button's default.
		if (action.getBadgeBg() != -1)
			button.setBadgeBackgroundColor(ColorStateList.valueOf(action.getBadgeBg()));
		if (action.getBadgeBorder() != -1)
			button.setBadgeBorderColor(ColorStateList.valueOf(action.getBadgeBorder()));
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ActionsContainer.this.isEnabled())
					return;
				
				// The action is toggled before its icon is reloaded, so the button shows the icon
				// for the new state.
				action.toggle();
				button.setImageResource(action.getIconRes());
				if (callback != null)
					callback.onClick(v);
			}
		});
		
		button.setBadge(action.getBadge());
		// The icon is tinted with the header text colour, multiplied over the image.
		button.setColorFilter(LayoutApplier.getInstance().getColorForTag(
				"clr_appHeader_hdlTxt", "default"), 
				PorterDuff.Mode.MULTIPLY);
		
		return button;
	}
}
