package com.talratia.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.List;
import java.util.Set;

/** Shows a list of items, each with a checkbox. */
//T: type of the list items
public class CheckableListAdapter<T> extends ArrayAdapter<T> {

	private final int checkBoxId;
	protected final Set<T> selected;
	// Called when the selection changes
	protected final Runnable onChanged;

	/**
	 * Fills the row view with the item's data
	 **/
	protected void bindView(View rowView, T item) {
		throw null;
	}

	public CheckableListAdapter(Context context, int layoutId,
			int textViewResId, int checkBoxId, List<T> items,
			Set<T> selected, Runnable notifyChanged) {
		super(context, layoutId, textViewResId, items);
		this.selected = selected;
		this.onChanged = notifyChanged;
		this.checkBoxId = checkBoxId;
	}

	/**
	 * The view may be the checkbox itself or the whole row, so the checkbox is looked up in the
	 * row when needed.
	 */
	protected void toggleItem(View view, int position) {
		CheckBox cb = (CheckBox) (view instanceof CheckBox ? view : view
				.findViewById(checkBoxId));

		T itemValue = getItem(position);
		// Membership in the shared selection set decides the new state, not the checkbox's current
		// checked flag.
		if (selected.contains(itemValue)) {
			selected.remove(itemValue);
			cb.setChecked(false);
		} else {
			selected.add(itemValue);
			cb.setChecked(true);
			// Only a new selection refreshes the list; a deselection updates just the clicked
			// checkbox.
			notifyDataSetChanged();
		}

		// The callback is optional and runs after every toggle, whichever way it went.
		if (onChanged != null) {
			onChanged.run();
		}
	}

	// Toggles the item of its row when the row or its checkbox is clicked
	private class RowClickListener implements View.OnClickListener {
		private final int position;

		public RowClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			toggleItem(v, position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		T itemValue = getItem(position);

		CheckBox cb = (CheckBox) rowView.findViewById(checkBoxId);
		// A fresh listener per call keeps the position in step with recycled row views.
		RowClickListener listener = new RowClickListener(position);
		cb.setOnClickListener(listener);
		// Checked state is reapplied on every bind because a recycled row keeps the state of its
		// previous item.
		cb.setChecked(selected.contains(itemValue));
		rowView.setOnClickListener(listener);

		bindView(rowView, itemValue);
		return rowView;
	}

}
