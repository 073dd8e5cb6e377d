/*
 * Styles whole view trees from space-separated String tags: each tag word looks up a map of state
 * name to ColorApplier, which is supplied through setColorAppliersMap. Each applier found is
 * cloned, given the round-edge radii and circle flag parsed from the same tag, and applied to the
 * view. Background appliers register with a shared LayoutApplierDrawable, which at draw time picks
 * one dominant view state and runs the draw of the appliers stored for it. Text and icon appliers
 * instead merge their color into the view's ColorStateList. applyChanges also replaces {$...}
 * placeholders in TextView text with translations from the injected ILocalization.
 */
package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.utils.RegexUtilsKt;
import com.zalnovio.app.views.StateImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LayoutApplier {
	public static final String STATE_DEFAULT = "default";
	public static final String STATE_SELECTED = "selected";
	public static final String STATE_CLICKED = "clicked";
	public static final String STATE_DISABLED = "disabled";
	public static final String STATE_CHECKED = "checked";
	public static final String STATE_MANDATORY = "mandatory";
	public static final String STATE_WATERMARK = "watermark";

	/**
	 * Blur value that TextColorApplier swaps for 0.0001f, so a shadow with no blur still gets
	 * drawn.
	 */
	public static final float NO_SHADOW_VALUE = 0;

	private static final String KEY_ROUND_EDGES = "round_edges";
	private static final String KEY_CIRCLE = "shape_circle";
	
	private static LayoutApplier mInstance;
	private ILocalization localization;
	private static final String TAG = LayoutApplier.class.getName();
	/**
	 * Outer key is one word of a view tag, inner key a state name; applyColorByTag walks every
	 * state under a word.
	 */
	private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap;

	private LayoutApplier() {
		// Runs on the first getInstance call, so the Injector must already be able to supply
		// ILocalization by then.
		localization = Injector.getInstance().inject(ILocalization.class);
	}

	public static LayoutApplier getInstance() {
		if (mInstance == null) {
			mInstance = new LayoutApplier();
		}
		return mInstance;
	}

	/**
	 * Must be called before applyChanges or applyColors, since applyColorByTag reads this map
	 * without checking it for null.
	 */
	public void setColorAppliersMap(
			HashMap<String, HashMap<String, ColorApplier>> colorAppliers) {
		mColorAppliersMap = colorAppliers;
	}

	public int getDefaultBgColorForView(View v) {
		String tag;
		int ret = 0;
		Object o = v.getTag();
		if (o != null && o instanceof String) {
			tag = (String) o;
			// Only the first word of the tag is used, so for "header round_edges_4" the lookup key
			// is "header".
			String[] keys = tag.split(" ");
			if (keys != null && keys.length > 0)
				ret = getDefaultBgColorForTag(keys[0]);
		}
		return ret;
	}

	private ColorApplier getColorApplierForTag(String tag, String state) {
		if (mColorAppliersMap != null) {
			HashMap<String, ColorApplier> states = mColorAppliersMap.get(tag);
			if (states != null) {
				return states.get(state);
			}
		}
		return null;
	}

	public int getDefaultBgColorForTag(String tag) {
		return getColorForTag(tag, STATE_DEFAULT);
	}

	/**
	 * Only solid, text and icon appliers carry a single color; gradient and border appliers, or a
	 * missing entry, give 0.
	 */
	public int getColorForTag(String tag, String state) {
		ColorApplier applier = getColorApplierForTag(tag, state);
		int ret = 0;
		if (applier != null
				&& ((applier instanceof SolidBgColorApplier)
						|| (applier instanceof TextColorApplier) || (applier instanceof IconColorApplier))) {
			ret = applier.mColor;
		}
		return ret;
	}

	public int getBorderColorForTag(String tag, String state, int type) {
		BorderColorApplier applier = getBorderColorForTag(tag, state);
		int ret = 0;
		// type is one of the BorderColorApplier side indexes, for example TOP_BORDER is 0.
		if (applier != null && 0 <= type && type < applier.mColors.length) {
			ret = applier.mColors[type];
		}
		return ret;
	}

	public int getBorderHeightForTag(String tag, String state, int type) {
		BorderColorApplier applier = getBorderColorForTag(tag, state);
		int ret = 0;
		if (applier != null && 0 <= type && type < applier.mColors.length) {
			// The float width is truncated, so 1.5 becomes 1.
			ret = (int) applier.mWidths[type];
		}
		return ret;
	}

	private BorderColorApplier getBorderColorForTag(String tag, String state) {
		ColorApplier applier = getColorApplierForTag(tag, state);
		if (applier != null && (applier instanceof BorderColorApplier)) {
			return (BorderColorApplier) applier;
		}
		return null;
	}

	/**
	 * Turns an ImageView into a divider, reading the default-state solid applier's shadow color as
	 * the line color and its shadow blur as a width in pixels.
	 */
	public boolean setListDividerForTag(View v, String tag,
			boolean ignoreMeasures) {
		boolean ret = false;
		if (v != null && v instanceof ImageView) {
			ColorApplier applier = getColorApplierForTag(tag,
					LayoutApplier.STATE_DEFAULT);
			if (applier != null && applier instanceof SolidBgColorApplier) {
				int color = ((SolidBgColorApplier) applier).mShadowColor;
				// A shadow color of 0 means the tag defines no divider, and false is returned with
				// the view left unchanged.
				if (color != 0) {
					Drawable drawable = Utils.UI
							.createDrawableForScreenDivider(color,
									ignoreMeasures);
					((ImageView) v).setImageDrawable(drawable);
					float size = ((SolidBgColorApplier) applier).mShadowBlur;
					if (size != 0) {
						v.getLayoutParams().width = (int) size;
					}
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Depth-first over the tree: each view gets colors and then text translations before its
	 * children are visited.
	 */
	public void applyChanges(View v) {
		applyColorByTag(v);
		applyTranslationsIfNeeded(v);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int len = vg.getChildCount();
			for (int i = 0; i < len; i++) {
				applyChanges(vg.getChildAt(i));
			}
		}
	}

	public void applyColors(View v) {
		applyColorByTag(v);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int len = vg.getChildCount();
			for (int i = 0; i < len; i++) {
				applyColors(vg.getChildAt(i));
			}
		}
	}

	private void applyColorByTag(View v) {
		Object tag = v.getTag();
		// Tracks whether the old background has been cleared yet for this view.
		boolean firstTime = true;
		if (tag != null && tag instanceof String) {
			String tagstring = (String) tag;
			int[] roundEdges = parseRoundEdges(tagstring);
			boolean circle = isCircle(tagstring);
			String[] keys = getKeysFromTag(v);
			for (String key : keys) {
				HashMap<String, ColorApplier> stateApplierMap = mColorAppliersMap
						.get(key);
				if (stateApplierMap != null) {
					for (String s : stateApplierMap.keySet()) {
						ColorApplier colorApplier = stateApplierMap.get(s);
						if (colorApplier != null) {
							// Clearing the background once, before the first applier, makes apply
							// build a fresh LayoutApplierDrawable, while later appliers for the
							// same view stack onto it. If no word has an applier, the background
							// is left as it was.
							if (firstTime) {
								v.setBackgroundDrawable(null);
								firstTime = false;
							}
							// Cloning keeps the per-view round edges and circle flag off the
							// shared appliers in the map. All clones for one view share the same
							// roundEdges array.
							colorApplier = colorApplier.clone();
							colorApplier.setRoundEdges(roundEdges);
							colorApplier.setCircle(circle);
							
							colorApplier.apply(v);
						}
					}
				}
			}
		}
	}
	
	private String[] getKeysFromTag(View v){
		// A tag that isn't a String yields no keys.
		String[] ret = new String[]{};
		Object obj = v.getTag();
		if(obj instanceof String){
			ret = ((String) obj).split(" ");
		}
		return ret;
	}

	private void applyTranslationsIfNeeded(View view) {
		if (!(view instanceof TextView)) {
			return;
		}

		TextView tv = (TextView) view;
		String str = tv.getText().toString();
		// Non-greedy, so "{$a} and {$b}" gives two matches rather than one spanning both.
		String regex= "\\{\\$.*?\\}";
		final List<String> findAllMatches = RegexUtilsKt.findAllMatches(str, regex);
		List<String> keys = new ArrayList<String>();
		for (String match : findAllMatches) {
			// Each match, braces included, is passed as the lookup key.
			String translatedString = localization.getTranslatedString(match, null, null);
			keys.add(translatedString);
		}
		for (int i = 0; i < keys.size(); i++) {
			String key = findAllMatches.get(i);
			String value = keys.get(i);
			// An empty or null translation leaves the placeholder in the text; replace swaps every
			// occurrence of the match.
			if (!TextUtils.isEmpty(value)) {
				str = str.replace(key, value);
			}
		}
		// Runs even with no matches and sets the text back as a plain String built from toString.
		tv.setText(str);
	}

	/**
	 * Base for all appliers. mState holds an android.R.attr value: state_enabled for default,
	 * state_pressed for clicked, state_selected, state_checked, or state_empty for disabled,
	 * matching the keys LayoutApplierDrawable looks up.
	 */
	public static abstract class ColorApplier {
		protected static final int NO_ROUND_EDGE = 0;
		protected static final int TL_CORNER = 0;
		protected static final int TR_CORNER = 1;
		protected static final int BR_CORNER = 2;
		protected static final int BL_CORNER = 3;

		private static final int[] DEFAULT_STATE = new int[] { android.R.attr.state_enabled };
		private static int[] CLICKED_STATE = new int[] { android.R.attr.state_pressed };
		private static int[] SELECTED_STATE = new int[] { android.R.attr.state_selected };
		private static int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };
		/**
		 * An empty spec matches any state set in a ColorStateList, so it serves as the catch-all
		 * disabled entry.
		 */
		private static int[] DISABLED_STATE = new int[] {};

		/**
		 * Corner radii in pixels, indexed TL, TR, BR, BL.
		 */
		protected int mRoundEdge[] = new int[] { NO_ROUND_EDGE, NO_ROUND_EDGE,
				NO_ROUND_EDGE, NO_ROUND_EDGE };
		protected int mRoundEdgeSize = 0;
		protected int mColor;
		protected int mState;
		protected Paint mPaint;
		
		boolean mCircle = false;

		public ColorApplier(int state) {
			mState = state;
		}

		protected abstract ColorApplier clone();

		protected void drawRoundEdges(Drawable drawable, Canvas canvas,
				Paint paint) {
			int w = drawable.getBounds().width();
			int h = drawable.getBounds().height();
			boolean anti = paint.isAntiAlias();
			paint.setAntiAlias(true);
			final Path p = new Path();
			p.reset();
			RectF rect = new RectF();
			
			// Traces the outline clockwise from the top edge; each arcTo first draws a straight
			// line from the current point to the arc's start.
			p.moveTo(w - mRoundEdge[TR_CORNER], 0);
			// Top right
			if (mRoundEdge[TR_CORNER] == NO_ROUND_EDGE) {
				p.lineTo(w, 0);
			} else {
				// The arc box is twice the radius. With w 100 and a top-right radius of 10, the
				// box is (80,0)-(100,20) and the arc runs from (90,0) to (100,10).
				int radius = 2 * mRoundEdge[TR_CORNER];
				rect.set(w - radius, 0, w, radius);
				p.arcTo(rect, 270, 90);
			}
			// Bottom right
			if (mRoundEdge[BR_CORNER] == NO_ROUND_EDGE) {
				p.lineTo(w, h);
			} else {
				int radius = 2 * mRoundEdge[BR_CORNER];
				rect.set(w - radius, h - radius, w, h);
				p.arcTo(rect, 0, 90);
			}
			// Bottom left
			if (mRoundEdge[BL_CORNER] == NO_ROUND_EDGE) {
				p.lineTo(0, h);
			} else {
				int radius = 2 * mRoundEdge[BL_CORNER];
				rect.set(0, h - radius, radius, h);
				p.arcTo(rect, 90, 90);
			}

			// Top left
			if (mRoundEdge[TL_CORNER] == NO_ROUND_EDGE) {
				p.lineTo(0, 0);
			} else {
				int radius = 2 * mRoundEdge[TL_CORNER];
				rect.set(0, 0, radius, radius);
				p.arcTo(rect, 180, 90);
			}
			p.close();
			canvas.drawPath(p, paint);
			paint.setAntiAlias(anti);
		}

		/**
		 * No-op by default; text and icon appliers override apply instead, so they never draw into
		 * the background.
		 */
		public void draw(Canvas canvas, Drawable drawable) {
			
		}

		public void apply(View view) {
			Drawable drawable = view.getBackground();
			
			// A background of any other type is replaced, and an existing LayoutApplierDrawable is
			// reused so several appliers can stack in one view.
			if (drawable == null || !(drawable instanceof LayoutApplierDrawable)) {
				drawable = new LayoutApplierDrawable();
			}
			((LayoutApplierDrawable)drawable).addColorApplier(this);
			view.setBackgroundDrawable(drawable);
		}
		
		/**
		 * mRoundEdgeSize takes the first non-zero corner, so {0,8,8,0} gives 8. It is the single
		 * radius BorderColorApplier uses for its rounded rectangle.
		 */
		public void setRoundEdges(int roundEdges[]){
			mRoundEdge = roundEdges;
			for(int i = 0; i<mRoundEdge.length; i++){
				if(mRoundEdge[i]!=0){
					mRoundEdgeSize = mRoundEdge[i];
					break;
				}
			}
		}

		/**
		 * Merges this applier's color for its own state into the existing list. Every other state
		 * keeps its own current color; one that only the empty disabled spec gives it counts as none
		 * (0). States whose color is 0 are left out.
		 */
		protected ColorStateList addStateColor(ColorStateList cs) {
			
			// With no existing list, only this applier's state gets a color. For example, pressed
			// with red yields the single entry [pressed] → red.
			int usual = mState == android.R.attr.state_enabled ? this.mColor : 0;
			int enabled = mState == android.R.attr.state_pressed ? this.mColor : 0;
			int selected = mState == android.R.attr.state_selected ? this.mColor : 0;
			int disabled = mState == android.R.attr.state_empty ? this.mColor : 0;
			int checked = mState == android.R.attr.state_checked ? this.mColor : 0;
			
			if (cs != null){	
				// The color an empty state set gets, which is the disabled spec's color or 0.
				int fallback = cs.getColorForState(DISABLED_STATE, 0);
				usual = mState == android.R.attr.state_enabled ? this.mColor : readStateColor(cs, DEFAULT_STATE, fallback);
				enabled = mState == android.R.attr.state_pressed ? this.mColor :  readStateColor(cs, CLICKED_STATE, fallback);
				selected = mState == android.R.attr.state_selected ? this.mColor : readStateColor(cs, SELECTED_STATE, fallback);
				disabled = mState == android.R.attr.state_empty ? this.mColor : cs.getColorForState(DISABLED_STATE, 0);
				checked = mState == android.R.attr.state_checked ? this.mColor : readStateColor(cs, CHECKED_STATE, fallback);
			}
		
			// A color of 0 counts as absent, so a fully transparent color can never be stored for
			// a state.
			int count = (usual != 0 ? 1 : 0) + (enabled != 0 ? 1 : 0) + (selected != 0 ? 1 : 0)
					+ (disabled != 0 ? 1 : 0) + (checked != 0 ? 1 : 0);
			int[][] states = new int[count][];
			int[] colors = new int[count];
			
			int count2 = 0;
			// ColorStateList returns the first spec that matches. So a view both selected and
			// pressed shows the selected color, and the disabled spec, which matches everything,
			// must come last.
			if (selected != 0) {
				states[count2] = SELECTED_STATE;
				colors[count2++] = selected;
			}
			if (enabled != 0) {
				states[count2] = CLICKED_STATE;
				colors[count2++] = enabled;
			}
			if (checked != 0) {
				states[count2] = CHECKED_STATE;
				colors[count2++] = checked;
			}
			if (usual != 0) {
				states[count2] = DEFAULT_STATE;
				colors[count2++] = usual;
			}
			if (disabled != 0) {
				states[count2] = DISABLED_STATE;
				colors[count2] = disabled;
			}
			cs = new ColorStateList(states, colors);
			return cs;
		}

		/**
		 * The state's own color, or 0 when the list only gives it the empty disabled spec's color.
		 * A state whose own color equals that one is kept where dropping it would give an enabled
		 * view in that state the enabled color instead.
		 */
		private static int readStateColor(ColorStateList cs, int[] state, int fallback) {
			int color = cs.getColorForState(state, 0);
			if (color != fallback) {
				return color;
			}
			// For example, with the list {[selected]: blue, []: grey}, the clicked state reads
			// grey, which equals the fallback. [pressed, enabled] also gives grey, the same as
			// [enabled], so 0 is returned and no clicked entry is rebuilt.
			int[] enabledInState = new int[] { state[0], android.R.attr.state_enabled };
			return cs.getColorForState(enabledInState, 0) != cs.getColorForState(DEFAULT_STATE, 0) ? color : 0;
		}
		
		public void setCircle(boolean value){
			mCircle = value;
		}
		
		public boolean isCircle(){
			return mCircle;
		}
	}
	
	private boolean isCircle(String tag){
		return tag.contains(KEY_CIRCLE);
	}

	/**
	 * Background that holds appliers grouped by their mState and draws only the group for the
	 * current state.
	 */
	private static class LayoutApplierDrawable extends StateListDrawable {
		private SparseArray<ArrayList<ColorApplier>> mColorAppliers;

		public LayoutApplierDrawable() {
			super();
			mColorAppliers = new SparseArray<ArrayList<ColorApplier>>();
		}

		public void addColorApplier(ColorApplier applier) {
			ArrayList<ColorApplier> list = mColorAppliers
					.get(applier.mState);
			if (list == null) {
				list = new ArrayList<ColorApplier>();
			}
			list.add(applier);
			mColorAppliers.put(applier.mState, list);
		}

		@Override
		public void draw(Canvas canvas) {
			int state = getSingleState(this.getState());

			ArrayList<ColorApplier> appliers = mColorAppliers.get(state);
			if(appliers==null){
				// With no group for the current state, the default (enabled) group is drawn.
				appliers = mColorAppliers.get(android.R.attr.state_enabled);
			}
			if (appliers != null) {
				for (ColorApplier applier : appliers) {
					applier.draw(canvas, this);
				}
			}
		}

		/**
		 * Collapses the state set to one key: not enabled beats everything, then pressed, checked,
		 * selected, and plain enabled. For example, {enabled, selected, pressed} gives pressed.
		 */
		private int getSingleState(int[] states) {
			boolean pressed = false;
			boolean selected = false;
			boolean enabled = false;
			boolean checked=false;
			for (int i = 0; i < states.length; i++) {
				if (states[i] == android.R.attr.state_pressed) {
					pressed = true;
				} else if (states[i] == android.R.attr.state_selected) {
					selected = true;
				} else if (states[i] == android.R.attr.state_enabled) {
					enabled = true;
				} else if(states[i] == android.R.attr.state_checked){
					checked=true;
				}
			}
			if (!enabled) {
				return android.R.attr.state_empty;
			} else if (pressed) {
				return android.R.attr.state_pressed;
			} else if(checked){
				return android.R.attr.state_checked;
			} else if (selected) {
				return android.R.attr.state_selected;
			}
			return android.R.attr.state_enabled;
		}

		@Override
		public int getOpacity() {
			// Reports opaque whatever the appliers actually paint.
			return android.graphics.PixelFormat.OPAQUE;
		}

		@Override
		protected boolean onStateChange(int[] stateSet) {
			// Invalidating makes the drawable redraw so draw can pick the group for the new state.
			invalidateSelf();
			return super.onStateChange(stateSet);
		}

		/**
		 * Alpha and color filters are ignored by this drawable.
		 */
		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

	}

	/**
	 * Fills the background with one color. The shadow fields are read by setListDividerForTag as
	 * divider settings.
	 */
	public static class SolidBgColorApplier extends ColorApplier {
		private int mShadowColor = 0;

		private float mShadowBlur = 0.0f;
		private float mShadowX = 0.0f;
		private float mShadowY = 0.0f;

		public SolidBgColorApplier(int color, int state, int shadowColor,
				float shadowBlur, float shadowX,
				float shadowY) {
			super(state);
			mColor = color;
			mShadowColor = shadowColor;
			mShadowBlur = shadowBlur;
			mShadowX = shadowX;
			mShadowY = shadowY;
		}

		public SolidBgColorApplier(int color, int state) {
			this(color, state, 0, 0.0f, 0.0f, 0.0f);
		}

		protected ColorApplier clone() {
			return new SolidBgColorApplier(mColor, mState, mShadowColor,
					mShadowBlur, mShadowX, mShadowY);
		}

		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			
			if (isCircle()) {
				initPaint();
				drawCircle(canvas, drawable);
			} else if (mRoundEdgeSize == 0) {
				// Fills the whole canvas clip with the color, with no paint needed.
				canvas.drawColor(mColor);
			} else {
				initPaint();
				drawRoundEdges(drawable, canvas, mPaint);
			}
		}
		
		private void drawCircle(Canvas canvas, Drawable drawable) {
			boolean anti = mPaint.isAntiAlias();
			mPaint.setAntiAlias(true);
			Rect rect = drawable.getBounds();
			// The radius is half the height, so a wide view gets a circle centered in it, as tall
			// as the view.
			canvas.drawCircle(rect.centerX(), rect.centerY(), rect.height() / 2,
					mPaint);
			mPaint.setAntiAlias(anti);
		}
		
		/**
		 * The paint is built once and keeps the color it had when first created.
		 */
		private void initPaint(){
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setColor(mColor);
				mPaint.setStyle(Paint.Style.FILL);
			}
		}

	}

	/**
	 * Fills the background with a gradient laid out in the drawable's own bounds. The shader is
	 * rebuilt on every draw, so the gradient follows size changes.
	 */
	public static class GradientBgColorApplier extends ColorApplier {
		public static final int ORIENTATION_VERTICAL = 0;
		public static final int ORIENTATION_HORIZONTAL = 1;
		public static final int ORIENTATION_DIAGONAL = 2;
		public static final int ORIENTATION_DIAGONAL2 = 3;
		public static final int ORIENTATION_RADIAL = 4;

		private int[] mColors;
		private float[] mPositions;
		private int mOrientation;

		public GradientBgColorApplier(int[] colors, float[] positions,
				int orientation, int state) {
			super(state);
			mOrientation=orientation;
			mColors=colors;
			mPositions=positions;
		}

		@Override
		protected ColorApplier clone() {
			return new GradientBgColorApplier(mColors, mPositions, mOrientation, mState);
		}

		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			Rect rect = drawable.getBounds();
			
			Shader shader = null;
			switch (mOrientation) {
			case ORIENTATION_VERTICAL:
				// With null positions, the Android gradient classes space the colors evenly.
				shader = new LinearGradient(0, 0, 0, rect.height(), mColors, mPositions,
						Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_HORIZONTAL:
				shader = new LinearGradient(0, 0, rect.width(), 0, mColors, mPositions,
						Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_DIAGONAL:
				shader = new LinearGradient(0, 0, rect.width(), rect.height(), mColors, mPositions,
						Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_DIAGONAL2:
				shader = new LinearGradient(0, rect.height(), rect.width(), 0, mColors, mPositions,
						Shader.TileMode.CLAMP);
				break;
			case ORIENTATION_RADIAL:
				// The radius is the larger side, so for 200x100 the center is (100,50) and the
				// radius is 200, reaching past the corners.
				shader = new RadialGradient(rect.width()/2, rect.height()/2, Math.max(rect.height(), rect.width()), mColors,
						mPositions, Shader.TileMode.CLAMP);
				break;			
			}
			// An orientation outside 0 to 4 leaves no shader, and nothing is drawn.
			if(shader!=null){
				if(mPaint==null){
					mPaint = new Paint();
				}
				mPaint.setShader(shader);
				if (isCircle()) {
					drawCircle(canvas, rect);
				} else if (mRoundEdgeSize == 0) {
					// drawPaint covers the whole clip with the shader.
					canvas.drawPaint(mPaint);
				} else {
					drawRoundEdges(drawable, canvas, mPaint);
				}
			}
		}
		
		private void drawCircle(Canvas canvas, Rect rect) {
			boolean anti = mPaint.isAntiAlias();
			mPaint.setAntiAlias(true);
			canvas.drawCircle(rect.centerX(), rect.centerY(), rect.height() / 2,
					mPaint);
			mPaint.setAntiAlias(anti);
		}

	}
	
	/**
	 * Sets text color and shadow on a TextView; -1 in any shadow field means it is not set.
	 */
	public static class TextColorApplier extends ColorApplier {
		private float mBlur = -1;
		private float mX = -1;
		private float mY = -1;
		private int mShadowColor = -1;

		private TextColorApplier(int state) {
			super(state);
			mColor = -1;
		}

		public TextColorApplier(int color, float blur, int shadowColor,
				float mX, float mY, int state) {
			this(state);
			mColor = color;
			// A radius of 0 removes the shadow layer on Android, so the tiny value keeps a shadow
			// with no blur.
			mBlur = blur == LayoutApplier.NO_SHADOW_VALUE ? 0.0001f : blur;
			mShadowColor = shadowColor;
			this.mX = mX;
			this.mY = mY;
		}

		@Override
		public void apply(View view) {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				// Merge with any text colors already set on the view
				ColorStateList cs = tv.getTextColors();
				// Only this applier's state changes; other states keep their merged colors, as
				// addStateColor rebuilds them.
				tv.setTextColor(addStateColor(cs));
				// The shadow is applied only when all four shadow values are set.
				if (mShadowColor != -1 && mX != -1 && mY != -1 && mBlur != -1) {
					tv.setShadowLayer(mBlur, mX, mY, mShadowColor);
				}
			}

		}
		
		@Override
		protected ColorApplier clone() {
			return new TextColorApplier(mColor, mBlur, mShadowColor, mX, mY, mState);
		}

	}

	public static class IconColorApplier extends ColorApplier {

		public IconColorApplier(int color, int state) {
			super(state);
			mColor = color;
		}
		
		@Override
		protected ColorApplier clone() {
			return new IconColorApplier(mColor, mState);
		}

		@Override
		public void apply(View view) {
			try {
				// Exact class match, so subclasses of StateImageView don't get state colors.
				if (view.getClass().equals(StateImageView.class)) {
					ColorStateList cs = ((StateImageView) view)
							.getStateColors();
					cs = addStateColor(cs);
					((StateImageView) view).setStateColors(cs);
				}

				// Only the default-state applier sets a fixed color filter.
				if (android.R.attr.state_enabled == mState) {
					((ImageView) view).setColorFilter(mColor);
				}
			} catch (Exception e) {
				// A view that isn't an ImageView fails the cast above; the exception is logged
				// here rather than thrown.
				Utils.Log.e(this.getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Draws borders. mColors and mWidths are indexed by TOP_BORDER through LEFT_BORDER, and a side
	 * with color 0 or width -1 is skipped.
	 */
	public static class BorderColorApplier extends ColorApplier {

		int[] mColors;
		float[] mWidths;

		public static final int TOP_BORDER = 0;
		public static final int BOTTOM_BORDER = 1;
		public static final int RIGHT_BORDER = 2;
		public static final int LEFT_BORDER = 3;
		public static final int NO_BORDER = -1;

		public enum ShapeType {
			CIRCLE, ROUND_RECT
		}

		public BorderColorApplier(int[] colors, float[] widths, int state) {
			super(state);
			mColors = colors;
			mWidths = widths;
		}

		@Override
		protected ColorApplier clone() {
			return new BorderColorApplier(mColors, mWidths, mState);
		}

		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			Rect rect = drawable.getBounds();
			if (mPaint == null) {
				mPaint = new Paint();
				// Stroke style, so lines and shapes are outlined, not filled.
				mPaint.setStyle(Paint.Style.STROKE);
			}
			if (isCircle()) {
				drawShape(canvas, rect, ShapeType.CIRCLE);
			} else if (mRoundEdgeSize == 0) {
				// Each stroke is centered on the edge line, so half its width falls outside the
				// bounds.
				setBorder(canvas, TOP_BORDER, 0, 0, rect.width(), 0);
				setBorder(canvas, BOTTOM_BORDER, 0, rect.height(),
						rect.width(), rect.height());
				setBorder(canvas, RIGHT_BORDER, rect.width(), 0, rect.width(),
						rect.height());
				setBorder(canvas, LEFT_BORDER, 0, 0, 0, rect.height());
			} else {
				drawShape(canvas, rect, ShapeType.ROUND_RECT);
			}

		}

		private void drawShape(Canvas canvas, Rect rect, ShapeType type) {
			float border = -1;
			int border_color = NO_ROUND_EDGE;
			// use the first side that has both a color and a width
			for (int i = 0; i < 4; i++) {
				if (mColors[i] != 0 && mWidths[i] != -1) {
					border = mWidths[i];
					border_color = mColors[i];
					break;
				}
			}
			// NO_ROUND_EDGE is 0 here and acts as a missing-color check.
			if (border != -1 && border_color != NO_ROUND_EDGE) {
				boolean anti = mPaint.isAntiAlias();
				mPaint.setAntiAlias(true);
				mPaint.setDither(false);

				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.BUTT);
				// Rounds any sharp joints of the path with a radius equal to the stroke width.
				mPaint.setPathEffect(new CornerPathEffect(border));
				mPaint.setColor(border_color);
				mPaint.setStrokeWidth(border);

				switch (type) {
				case ROUND_RECT:
					canvas.drawRoundRect(new RectF(rect), mRoundEdgeSize, mRoundEdgeSize,
							mPaint);
					break;
				case CIRCLE:
					// Taking the stroke out of the radius keeps the outer edge inside the height.
					// For example, a height of 40 and a border of 4 give radius 18, whose outer
					// edge is at 20.
					canvas.drawCircle(rect.centerX(), rect.centerY(),
							(rect.height() - border) / 2, mPaint);
				}
				mPaint.setAntiAlias(anti);

			}
		}

		private void setBorder(Canvas canvas, int border, int startX,
				int startY, int stopX, int stopY) {

			if (mColors[border] != 0 && mWidths[border] != -1) {
				mPaint.setColor(mColors[border]);
				mPaint.setStrokeWidth(mWidths[border]);
				canvas.drawLine(startX, startY, stopX, stopY, mPaint);
			}
		}

	}

	/**
	 * Reads corner radii in dp from a tag part such as "round_edges_4_4_0_0", in TL, TR, BR, BL
	 * order, and converts each to pixels.
	 */
	private int[] parseRoundEdges(String tag) {
		int ret[] = new int[] { 0, 0, 0, 0 };
		int index = tag.indexOf(KEY_ROUND_EDGES);
		if (index != -1) {
			// Skips the key and the "_" after it, so tmp points at the first number.
			index += KEY_ROUND_EDGES.length() + 1;
			int length = 0;
			int tmp = index;
			int i = 0;
			try {
				// At most four values are read. With "round_edges_8" the only piece runs to the
				// end of the tag, so only TL gets 8 dp and the other corners stay 0.
				while (i < ret.length && tmp <= tag.length()) {
					index = tag.indexOf("_", tmp);
					if (index == -1) {
						index = tag.length();
					}
					// A piece with no later "_" runs to the end of the tag, so trailing text such
					// as "4 card" can't be parsed.
					length = Integer.parseInt(tag.substring(tmp, index));
					ret[i] = Utils.UI.convertDpToPx(length);
					++i;
					tmp = index + 1;
				}
			} catch (NumberFormatException ex) {
				Log.e(TAG, ex.toString());
			}
		}
		return ret;
	}

}
