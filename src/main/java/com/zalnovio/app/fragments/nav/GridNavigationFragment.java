/*
 * Shows the home pages as a grid whose column width is fitted to the screen, and reports a tapped
 * cell's position to the navigation listener as the page index into the page list loaded by the
 * base class.
 */
package com.zalnovio.app.fragments.nav;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

public class GridNavigationFragment extends HomePageNavigationFragment {

    public GridNavigationFragment(NavigationListener listener) {
        super(listener);
    }

    @Override
    public void performAnimation() {
        // no animation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        GridView gridView = (GridView) inflater.inflate(R.layout.grid_layout, container, false);
        NavigationAdapter adapter = new NavigationAdapter(getActivity(), R.layout.grid_item_view, R.id.list_item_text, mPages, Utils.GRID_PLACEMENT);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNavigationListener.onPageClicked(position);
            }
        });
        gridView.setAdapter(adapter);
        configureColumnsWidth(gridView, Utils.UI.getScreenDimensions(getActivity(), null, null));
        LayoutApplier.getInstance().applyColors(gridView);
        return gridView;
    }

    /**
     * Uses the screen's shorter side, so the width is the same in both orientations. It subtracts
     * the grid padding plus three 4dp gaps, and uses a quarter of the remainder only when four
     * 76dp columns would not fit. Example at one pixel per dp: 300 wide with 20 padding gives 300
     * − 32 = 268, which is below 304, so columns are 67.
     */
    private void configureColumnsWidth(GridView grid, Point displaySize) {
        if (grid == null) {
            // If gridview is null, no need to configure it.
            return;
        }
        int width = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;
        int padding = grid.getPaddingLeft() + grid.getPaddingRight() + (3 * Utils.UI.convertDpToPx(4));
        int columnWidth = Utils.UI.convertDpToPx(76);
        int newWidth = width - padding;

        if (newWidth < 4 * columnWidth) {
            newWidth = newWidth / 4;
        } else {
            newWidth = columnWidth;
        }
        grid.setColumnWidth(newWidth);
    }
}
