/*
 * Base screen for a check-in step that shows a list of items the user ticks. The subclass supplies
 * layout ids, the items, the stored selection and how to save it. onCreate loads the items and the
 * selection, drops selected entries that are no longer listed, and binds a CheckableListAdapter
 * over the same list and set; its selection callback re-runs refreshButtons. Each global layout
 * pass resizes the list to fit its rows inside the space of a filler view, and the selection is
 * saved again on every pause.
 */
package com.talratia.activities;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talratia.lifelabs.R;
import com.talratia.model.CheckableListAdapter;

import java.util.List;
import java.util.Set;

public abstract class BaseListActivity<E> extends CheckInStepActivity {
    protected List<E> items;
    protected Set<E> selectedItems;
    protected ArrayAdapter<E> adapter;
    /**
     * Largest filler height seen on any layout pass, starting at 0. Once the list has taken the
     * filler's space, the filler itself measures 0, so this value is what still records the space
     * available.
     */
    private int maxFillerHeight;
    private ListLayoutIds layoutIds;

    protected abstract ListLayoutIds createLayoutIds();

    protected abstract List<E> loadItems();

    protected abstract Set<E> loadSelectedItems();

    protected abstract void initViews();

    /**
     * Hook run for each row after the checkbox has been tinted; the default does nothing.
     */
    protected void bindItemView(View view, E item) {}

    /**
     * For subclasses to call after the items change. The set is pruned in place but not saved
     * here; it reaches saveSelection on the next onPause.
     */
    protected void pruneSelection() {
        // Prune selected items that are no longer in the list
        selectedItems.retainAll(items);
        adapter.notifyDataSetChanged();
        refreshButtons();
    }

    protected void attachLayoutListener(final ListView listView) {
        // The listener stays registered and fires on every layout pass, including the ones caused
        // by resizing; the height check in resizeListView stops this from resizing again and
        // again.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(() -> layoutListView(listView));
    }

    private void layoutListView(ListView listView) {
        resizeListView(listView);
    }

    protected void resizeListView(ListView listView) {
        View fillerView = findViewById(R.id.checkin_filler);

        Resources res = getResources();
        int cellHeight = (int)res.getDimension(R.dimen.cell_height);
        int cellPadding = (int)res.getDimension(R.dimen.cell_padding);
        // Height needed to show every row. For example, a cell height of 48 px, padding of 2 px
        // and 4 items give 200 px.
        int listViewHeight = (cellHeight + cellPadding) * items.size();
        int fillerHeight = Math.max(fillerView.getHeight(), maxFillerHeight);
        // The list never grows past the filler space. With 200 px needed and a 150 px filler, the
        // list gets 150 px and the filler gets 0; on the next pass the filler measures 0 but
        // maxFillerHeight is still 150, so the height stays 150 and nothing is changed.
        int height = Math.min(listViewHeight, fillerHeight);

        // Layout params are only rewritten when the height really changes, which ends the loop of
        // layout passes.
        if (height != listView.getHeight()) {
            setViewHeight(listView, height, true);
            setViewHeight(fillerView, fillerHeight - height, false);
        }

        maxFillerHeight = fillerHeight;
    }

    @Override
    protected boolean hasValidSelection() {
        return !selectedItems.isEmpty();
    }

    protected abstract void saveSelection(Set<E> selectedItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because the adapter's bindView reads the checkbox id again each time a
        // row is bound.
        ListLayoutIds layoutIds = createLayoutIds();
        this.layoutIds = layoutIds;
        setContentView(layoutIds.layoutId());

        // initViews runs after the content view is set but before items, selectedItems and adapter
        // are assigned, so it must not use them or call refreshButtons.
        initViews();

        items = loadItems();
        selectedItems = loadSelectedItems();
        // Prune selected items that are no longer in the list
        if (selectedItems.retainAll(items)) {
            saveSelection(selectedItems);
        }

        ListView itemListView = (ListView)findViewById(layoutIds.listViewId());
        attachLayoutListener(itemListView);
        ArrayAdapter<E> adapter = new CheckableListAdapter<E>(
                this,
                layoutIds.itemLayoutId(),
                layoutIds.headerLayoutId(),
                layoutIds.checkBoxId(),
                items,
                selectedItems,
                this::onSelectionChanged) {
            @Override
            protected void bindView(View itemView, E item) {
                // Each bound row tints its checkbox background with the theme marker colour by
                // multiplying, then hands the row to the subclass hook.
                CheckBox checkBox = (CheckBox) itemView.findViewById(BaseListActivity.this.layoutIds.checkBoxId());
                Drawable background = checkBox.getBackground();
                background.setColorFilter(getThemeHelper().markerStyle.markerColor, PorterDuff.Mode.MULTIPLY);
                BaseListActivity.this.bindItemView(itemView, item);
            }
        };
        itemListView.setAdapter(adapter);
        this.adapter = adapter;

        // refreshButtons reads selectedItems through hasValidSelection, so it is called only once
        // the selection and adapter exist.
        getSecondaryButton().setVisibility(View.VISIBLE);
        refreshButtons();
    }

    private void onSelectionChanged() {
        refreshButtons();
    }

    /**
     * Single-choice helper: passing null leaves the selection empty, so hasValidSelection turns
     * false and the check-in button is disabled.
     */
    protected void setSelectedItem(E item) {
        selectedItems.clear();
        if (item != null)
            selectedItems.add(item);
        adapter.notifyDataSetChanged();
        refreshButtons();
    }

    @Override
    protected void onPause() {
        // The selection is saved before super.onPause, which cancels the pollers and removes the
        // session listener.
        saveSelection(selectedItems);
        super.onPause();
    }

    /**
     * The list's own params are changed in place. For the filler, the params are copied into a new
     * LinearLayout.LayoutParams; the cast means the filler must sit inside a LinearLayout.
     */
    protected void setViewHeight(View view, int height, boolean listElement) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Preserve the weight
        if (!listElement)
            layoutParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) layoutParams);
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    protected void setHeaderWeight(boolean value) {
        View rightHeader = findViewById(R.id.list_header_right);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rightHeader.getLayoutParams();
        // true removes the right header's weight (0); false gives it a share of 1 of the row's
        // spare space.
        layoutParams.weight = value ? 0 : 1;
        rightHeader.setLayoutParams(layoutParams);
    }

    /**
     * Resource ids the subclass gives for the screen layout, the list view, the row and header
     * layouts, and the row checkbox.
     */
    protected interface ListLayoutIds {
        int layoutId();
        int listViewId();
        int itemLayoutId();
        int headerLayoutId();
        int checkBoxId();
    }
}
