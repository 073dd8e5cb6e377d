/*
 * Builds one tappable row per product option, lets the user pick a value for each option from a
 * dialog, and reports the single variant that matches every pick. populateVariants stores the
 * option map, variants, listener and translation overrides, then builds the rows. mOptionKeys,
 * mVariantSelections, mVariantAdapters and mVariantsLayouts are indexed alike, by option position
 * in the map's iteration order. filterVariant narrows mFilteredVariants, updateVariantAdapter
 * turns off values no remaining variant uses, and updateView recomputes the match and calls the
 * listener.
 */
package com.zalnovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.store.StoreUtils;
import com.zalnovio.app.pages.store.VariantArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VariationLayout extends LinearLayout implements View.OnClickListener {

  public static final String LMS_STORE_VARIANTS_CLEAR = "{$StoreVariantsClear}";
  public static final String LMS_STORE_VARIANTS_DONE = "{$StoreVariantDone}";
  public static final String LMS_STORE_VARIANT_DEFAULT_VALUE = "{$StoreVariantDefaultValue}";
  /**
   * Marks an option with no chosen value in mVariantSelections; such a row shows the default
   * translated label.
   */
  private static final int STORE_VARIANT_NO_SELECTION_INDEX = -1;

  /*
   * Translation related fields
   */
  private JSONObject mOverrideTranslation;

  /*
   * Variant related fields
   */
  private int[] mVariantSelections;
  private List<RelativeLayout> mVariantsLayouts;
  private List<VariantArrayAdapter<String>> mVariantAdapters;
  private String[] mOptionKeys;
  /**
   * Each variant's getOptionSelect holds, per option position, the index of its value in that
   * option's list, e.g. [1, 0] means second value of the first option and first value of the
   * second.
   */
  private List<? extends IVariant> mVariants;
  /**
   * Working subset of mVariants; onClick and updateView rebuild it from a full copy before
   * filtering.
   */
  private List<? extends IVariant> mFilteredVariants;
  private Context mContext;
  Map<String, ? extends List<String>> mOptions;
  private VariantSelectedListener mVariantSelectedListener = null;

  public VariationLayout(Context context) {
    super(context);
  }

  public VariationLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VariationLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public int[] getVariantSelections() {
    return mVariantSelections;
  }

  /**
   * Narrows the current mFilteredVariants by each entry instead of starting from a full copy. The
   * array must have one entry per option, or the label loop below goes out of bounds.
   */
  public void setVariantSelections(int[] variantSelections) {
    mVariantSelections = variantSelections;

    for (int i = 0; i < variantSelections.length; ++i) {
      filterVariant(variantSelections[i], i);
    }
    updateVariantAdapter();

    for (int i = 0; i < mVariantsLayouts.size(); ++i) {
      TextView textView = (TextView) mVariantsLayouts.get(i).findViewById(R.id.variant_selection);
      if (STORE_VARIANT_NO_SELECTION_INDEX == variantSelections[i]) {
        StoreUtils.setTranslatedString(textView, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
      }
      else {
        textView.setText(mOptions.get(mOptionKeys[i]).get(variantSelections[i]));
      }
    }

    updateView();
  }

  public void populateVariants(Map<String, ? extends List<String>> options,
                               List<? extends IVariant> variants,
                               Context context,
                               JSONObject overrideTranslation,
                               VariantSelectedListener variantSelectedListener) {
    mOptions = options;
    mVariants = variants;
    mVariantSelectedListener = variantSelectedListener;
    mContext = context;
    mOverrideTranslation = overrideTranslation;
    buildVariantLayout();
  }

  /**
   * Called once per populateVariants; it resets all selections to none and adds the new rows
   * without removing existing child views.
   */
  private void buildVariantLayout() {
    mVariantsLayouts = new ArrayList<RelativeLayout>();
    mVariantAdapters = new ArrayList<VariantArrayAdapter<String>>();

    mVariantSelections = new int[mOptions.size()];
    Arrays.fill(mVariantSelections, STORE_VARIANT_NO_SELECTION_INDEX);

    mOptionKeys = new String[mOptions.size()];
    // Relies on keySet and entrySet iterating in the same order, so key i matches the i-th row and
    // adapter built below.
    mOptions.keySet().toArray(mOptionKeys);

    mFilteredVariants = new ArrayList<IVariant>(mVariants);

    for (Map.Entry<String, ? extends List<String>> option : mOptions.entrySet()) {
      LayoutInflater inflater = LayoutInflater.from(mContext);
      int storeVariantLayoutRes = Injector.getInstance().inject(IAppData.class).isRtl()?
          R.layout.store_variant_layout_rtl : R.layout.store_variant_layout;
      View layoutView = inflater.inflate(storeVariantLayoutRes, null, false);
      TextView variantName = (TextView) layoutView.findViewById(R.id.variant_name);
      RelativeLayout variantSelectionLayout = (RelativeLayout) layoutView.findViewById(R.id.variant_selection_layout);
      TextView variantSelection = (TextView) layoutView.findViewById(R.id.variant_selection);
      mVariantsLayouts.add(variantSelectionLayout);
      // The row was just appended, so its index is size minus one; onClick reads this tag back to
      // find the option.
      variantSelectionLayout.setTag(mVariantsLayouts.indexOf(variantSelectionLayout));
      variantSelectionLayout.setOnClickListener(this);

      int variantListLayoutRes = Injector.getInstance().inject(IAppData.class).isRtl()?
          R.layout.store_variant_single_choice_rtl : R.layout.store_variant_single_choice;
      // The adapter gets its own copy of the value list, in the same order as the indices stored
      // in getOptionSelect.
      VariantArrayAdapter<String> dialogAdapter = new VariantArrayAdapter<String>(mContext, variantListLayoutRes, new ArrayList<String>(option.getValue()));
      mVariantAdapters.add(dialogAdapter);
      variantName.setText(option.getKey());
      this.addView(layoutView);
      StoreUtils.setTranslatedString(variantSelection, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);

      // Runs after every added row, so updateView calls the listener once per option during
      // building; with nothing selected it always reports null.
      updateVariantAdapter();
      updateView();
    }
    LayoutApplier.getInstance().applyColors(this);
  }

  @Override
  public void onClick(final View v) {
    // Update filtered variants
    mFilteredVariants = new ArrayList<IVariant>(mVariants);

    final int variantIndex = (Integer) v.getTag();

    // The clicked option is left out so its dialog enables every value compatible with the other
    // picks, not just the current one.
    for (int i = 0; i < mVariantSelections.length; ++i) {
      if (STORE_VARIANT_NO_SELECTION_INDEX != mVariantSelections[i] && variantIndex != i) {
        filterVariant(mVariantSelections[i], i);
      }
    }

    updateVariantAdapter();

    // Restore selection
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
    dialogBuilder.setTitle(mOptionKeys[variantIndex]);
    // This call marks the current value as checked; the setAdapter call below then supplies the
    // listener that records taps.
    dialogBuilder.setSingleChoiceItems(mVariantAdapters.get(variantIndex), mVariantSelections[variantIndex], new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    // A one-element array lets the anonymous listeners change the pending choice while the
    // variable stays final. Dismissing without a button leaves the selection unchanged.
    final int[] pendingSelection = { mVariantSelections[variantIndex] };
    dialogBuilder.setAdapter(mVariantAdapters.get(variantIndex), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Only the pending choice changes here; the selection, row label and listener are updated
        // when the positive button is pressed.
        pendingSelection[0] = which;
      }
    });
    AlertDialog alert = dialogBuilder.create();
    String clear = StoreUtils.getTranslatedText(LMS_STORE_VARIANTS_CLEAR, mOverrideTranslation, null);
    alert.setButton(DialogInterface.BUTTON_POSITIVE, StoreUtils.getTranslatedText(LMS_STORE_VARIANTS_DONE, mOverrideTranslation, null), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The pending index is committed only here, then the row label and the listener are
        // refreshed.
        mVariantSelections[variantIndex] = pendingSelection[0];
        TextView textView = (TextView) v.findViewById(R.id.variant_selection);
        if (STORE_VARIANT_NO_SELECTION_INDEX == mVariantSelections[variantIndex]) {
          StoreUtils.setTranslatedString(textView, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
        }
        else {
          textView.setText(mOptions.get(mOptionKeys[variantIndex]).get(mVariantSelections[variantIndex]));
        }
        updateView();
      }
    });
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, clear, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Clearing resets the option to no selection, so updateView will report null.
        mVariantSelections[variantIndex] = -1;
        TextView textView = (TextView) v.findViewById(R.id.variant_selection);
        StoreUtils.setTranslatedString(textView, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
        updateView();
      }
    });
    alert.show();
  }

  private void updateView() {

    mFilteredVariants = new ArrayList<IVariant>(mVariants);

    boolean allSelected = true;

    // Stops at the first unselected option. Example: Size {S,M} and Color {Red,Blue} with variants
    // [0,0] and [1,1]; picking M and Blue leaves only [1,1], which is reported.
    for (int i = 0; i < mVariantSelections.length; ++i) {
      if (mVariantSelections[i] == -1) {
        allSelected = false;
        break;
      }
      filterVariant(mVariantSelections[i], i);
    }

    // Zero matches, or more than one, give null, as does any unselected option.
    if (allSelected && mFilteredVariants.size() == 1) {
      mVariantSelectedListener.onVariantSelected(mFilteredVariants.get(0));
    }
    else {
      mVariantSelectedListener.onVariantSelected(null);
    }
  }

  /**
   * For option i a value is enabled only if some variant left in mFilteredVariants uses it; with
   * an empty subset every value is disabled.
   */
  private void updateVariantAdapter() {
    for (int i = 0; i < mVariantAdapters.size(); ++i) {
      VariantArrayAdapter<String> adapter = mVariantAdapters.get(i);
      String key = mOptionKeys[i];
      boolean[] enabled = new boolean[mOptions.get(key).size()];
      Arrays.fill(enabled, false);
      for (int j = 0; j < mFilteredVariants.size(); ++j) {
        IVariant variant = mFilteredVariants.get(j);
        enabled[variant.getOptionSelect().get(i)] = true;
      }
      adapter.setEnableValues(enabled);
    }
  }

  /**
   * Removes every variant whose value index for the given option differs from selection; the
   * Integer from the list is unboxed for the comparison.
   */
  private void filterVariant(int selection, int optionIndex) {
    Iterator<? extends IVariant> iterator = mFilteredVariants.iterator();
    while (iterator.hasNext()) {
      IVariant variant = iterator.next();
      if (variant.getOptionSelect().get(optionIndex) != selection) {
        iterator.remove();
      }
    }
  }

  /**
   * Each list must have at least as many entries as there are options, since they are read by
   * option position.
   */
  public static interface IVariant {
    public List<Integer> getOptionSelect();
  }

  public interface VariantSelectedListener {
    public void onVariantSelected(IVariant variant);
  }
}
