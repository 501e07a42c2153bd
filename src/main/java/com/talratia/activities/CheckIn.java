/*
 * Builds the personal-information step of check-in as a form generated at run time from a list of
 * FormField descriptions, checks the entries, and then hands off to employee or service selection.
 * onCreate calls buildFields, which uses TableBuilder to lay each field out in a table and wraps
 * each input in a FieldHolder that reads, writes, checks and enables it. Every holder shares one
 * change handler that calls refreshButtons, and hasValidSelection asks each holder in turn whether
 * its value is valid. Checkbox fields enable or disable the fields they control. collectFormValues
 * gathers the entries both for saved instance state and for the guest's extras when check-in
 * starts.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.talratia.lifelabs.R;
import com.talratia.model.Branding;
import com.talratia.model.Employee;
import com.talratia.model.FormField;
import com.talratia.model.FormField.FieldType;
import com.talratia.model.FormField.FieldWidth;
import com.talratia.model.ServiceOption;
import com.talratia.model.Utils;
import com.talratia.views.DatePickerEditText;
import com.talratia.views.PhoneEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CheckIn extends CheckInStepActivity {
	/**
	 * Fills in the two TextWatcher callbacks that none of the watchers below use, so each one only
	 * has to implement afterTextChanged.
	 */
	private static abstract class SimpleTextWatcher implements TextWatcher {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
	/**
	 * Used for email and plain text fields: every edit, without filtering, asks the form to
	 * re-check its buttons.
	 */
	static private TextWatcher createRevalidateWatcher(final FieldHolder holder) {
		return new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				holder.notifyChanged();
			}
		};
	}
	
	/**
	 * Only letters, digits, period, apostrophe and space are allowed, so an empty string counts as
	 * valid.
	 */
	static private boolean hasInvalidChars(String s) {
		return !s.matches("[A-Za-z0-9.' ]*");
	}
	
	static private String stripInvalidChars(String s) {
		return s.replaceAll("[^A-Za-z0-9.' ]", "");
	}
	
	/**
	 * Rewrites the Editable in place when it holds disallowed characters. The replace call runs
	 * this watcher again on the cleaned text, and that nested call takes the else branch and
	 * notifies. For example "Anne-Marie" becomes "AnneMarie", and only the second pass reports a
	 * change.
	 */
	static private TextWatcher createNameWatcher(final FieldHolder holder) {
		return new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				if (hasInvalidChars(s.toString())) {
					final String newValue = stripInvalidChars(s.toString());
					s.replace(0, s.length(), newValue, 0, newValue.length());
				} else {
					holder.notifyChanged();
				}
			}
		};
	}
	
	/**
	 * Works like the name watcher but keeps only ASCII digits. "555-12 34" is rewritten to
	 * "5551234", and the nested call with clean text sends the notification.
	 */
	static private TextWatcher createDigitsWatcher(final FieldHolder holder) {
		return new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				final String inputStr = s.toString();
				final String result = s.toString().replaceAll("[^0-9]", "");
				if (!inputStr.equals(result)) {
					s.replace(0, s.length(), result, 0, result.length());
				} else {
					holder.notifyChanged();
				}
			}
		};
	}
	
	/**
	 * Lays form fields out in a TableLayout whose rows hold either one full-width cell or up to
	 * two cells of equal width. It converts dp to pixels with the screen density and builds the
	 * stepper buttons and padding for each cell.
	 */
	static class TableBuilder {
		private final TableLayout table;
		private final float density;
		/**
		 * The row still waiting for a second cell, or null when the next field must start a new
		 * row.
		 */
		TableRow currentRow;
		
		TableBuilder(TableLayout table) {
			this.table = table;
			this.density = table.getContext().getResources().getDisplayMetrics().density;
			// Clearing the table first means a rebuild never stacks new rows on top of old ones.
			table.removeAllViews();
		}
		
		/**
		 * Makes one 30dp stepper button for a NUMBER field. The id decides both its position,
		 * through tagLayoutParams, and its image: the plus drawable for field_tag_plus, the minus
		 * drawable for anything else.
		 */
		Button createButton(RelativeLayout parent, int id, OnClickListener clickListener) {
			final Button result = new Button(parent.getContext(), null, R.style.bold_text);
			result.setId(id);
			result.setLayoutParams(tagLayoutParams(id));
			result.setGravity(Gravity.CENTER);
			result.setBackgroundResource(id == R.id.field_tag_plus ? R.drawable.plussel : R.drawable.minussel);
			result.setOnClickListener(clickListener);
			parent.addView(result);
			return result;
		}
		
		/**
		 * Returns the cell a field's views go into and keeps currentRow up to date. FULL always
		 * gets its own new row. BREAK_HALF on a fresh row takes one half and gets a blank filler
		 * for the other. Any other width on a fresh row leaves that row open, and the next
		 * non-FULL field becomes its second cell and closes it. For example JOIN_RIGHT, JOIN_LEFT,
		 * FULL gives one two-cell row followed by one full row.
		 */
		LinearLayout obtainCell(final FieldWidth width) {
			final boolean newRow = currentRow == null || width == FieldWidth.FULL;
			final boolean keepRow = currentRow == null && width != FieldWidth.FULL && width != FieldWidth.BREAK_HALF;
			final TableRow row;
			if (newRow) {
				row = new TableRow(table.getContext());
				row.setPadding(dp(15), dp(5), dp(15), dp(5));
				table.addView(row);
			} else {
				row = currentRow;
			}
			// A FULL field arriving while a half row is open first pads that earlier row with a
			// blank cell, so its single cell does not stretch across the whole width.
			if (newRow && currentRow != null) {
				breakRow();
			}
			// keepRow can only be true when currentRow was null, so a row never takes more than
			// two cells.
			currentRow = keepRow ? row : null;
			final LinearLayout cell = addCell(row, width);
			if (newRow && width == FieldWidth.BREAK_HALF) {
				addCell(row, FieldWidth.BREAK_HALF);
			}
			return cell;
		}

		/**
		 * A width of 1 with weight 1.0 makes the cells in a row share its width equally. Join
		 * widths drop the inner padding on one side so two joined inputs sit next to each other.
		 */
		LinearLayout addCell(final TableRow row, final FieldWidth fieldWidth) {
			final LinearLayout result = new LinearLayout(row.getContext());
			result.setLayoutParams(new LayoutParams(1, LayoutParams.WRAP_CONTENT, 1.0f));
			result.setOrientation(LinearLayout.VERTICAL);
			final int leftPad, rightPad;
			leftPad = rightPad = dp(5);
			final int left, right;
			if (fieldWidth == FieldWidth.JOIN_RIGHT) {
				left = leftPad;
				right = 0;
			} else if (fieldWidth == FieldWidth.JOIN_LEFT) {
				left = 0;
				right = rightPad;
			} else {
				left = leftPad;
				right = rightPad;
			}
			result.setPadding(left, 0, right, 0);
			row.addView(result);
			return result;
		}
		
		/**
		 * Picks the rounded input background for a width. The join widths use edge-specific
		 * variants, and every other width uses the plain rounded shape.
		 */
		int backgroundFor(FieldWidth width) {
			switch (width) {
			case JOIN_LEFT:
				return R.drawable.round_edit_text_left;
			case JOIN_RIGHT:
				return R.drawable.round_edit_text_right;
			default:
				return R.drawable.round_edit_text;
			}
		}
		
		/**
		 * Fills the open half row, if there is one, with a blank cell. It does not clear
		 * currentRow, so callers that need a fresh row reset it themselves.
		 */
		void breakRow() {
			if (currentRow != null) {
				addCell(currentRow, FieldWidth.BREAK_HALF);
			}
		}
		
		/**
		 * The plus button sits on the right edge. The minus button sits to its left with a 10dp
		 * gap. Both line up vertically with the value text.
		 */
		RelativeLayout.LayoutParams tagLayoutParams(final int id) {
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(30), dp(30));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.field_tag_value);
			if (id == R.id.field_tag_plus) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				params.addRule(RelativeLayout.LEFT_OF, R.id.field_tag_plus);
				params.rightMargin = dp(10);
			}
			return params;
		}
		
		/**
		 * Turns a field's min or max string into a date. A value starting with "P" is read as an
		 * ISO 8601 duration from baseDate. Any other value goes to Utils.parseDateOnly.
		 */
		Date parseDate(final String value, final Date baseDate) {
			if (value == null) {
				return null;
			}
			// Is it an ISO 8601 duration?
			if (value.startsWith("P")) {
				// A zero duration means the bound is baseDate itself, which is today in
				// buildField.
				if (value.equals("PT0S")) {
					return baseDate;
				}
				// Only whole-month durations are handled. "P3M" adds 3 months, and "P-216M" goes
				// back 216 months. "PT5M" ends in M but its digits part is "T5", so parseInt fails
				// and the result is null.
				if (value.endsWith("M")) {
					try {
						final int numMonths = Integer.parseInt(
								value.substring(1, value.length() - 1));
						final Calendar cal = GregorianCalendar.getInstance();
						cal.setTime(baseDate);
						cal.add(Calendar.MONTH, numMonths);
						return cal.getTime();
					} catch (NumberFormatException e) {
						return null;
					}
				}
				// unsupported duration format
				return null;
			} else {
				return Utils.parseDateOnly(value);
			}
		}
		
		/**
		 * Truncates instead of rounding: 5dp at a density of 1.5 gives 7px.
		 */
		int dp(final int dp) {
			return (int)(dp * density);
		}
		
		/**
		 * Adds a length limit to the filters already on the view instead of replacing them, so any
		 * earlier filter keeps working.
		 */
		void addMaxLength(EditText editText, final int maxLength) {
			final InputFilter[] oldFilters = editText.getFilters();
			final InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
			System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
			newFilters[oldFilters.length] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(newFilters);
		}
		
		/**
		 * Creates the views for one field inside a cell and returns its holder. It returns null
		 * for LABEL, which has no input. editId is given only to the EditText-based inputs (date,
		 * phone and text). Checkbox, spinner and stepper use field_tag_value, so getEditText is
		 * null for those three.
		 */
		FieldHolder buildField(FormField field, int editId) {
			final FieldType fieldType = field.getType();
			int textColor = table.getContext().getResources().getColor(R.color.textcolor);
			
			// A label takes a whole table row of its own, outside the cell mechanism. It then
			// closes any open half row and sets currentRow to null, so the next field starts below
			// the label.
			if (fieldType == FieldType.LABEL) {
				TextView tv = new TextView(table.getContext());
				tv.setId(R.id.field_tag_label);
				tv.setLayoutParams(new LayoutParams(1, LayoutParams.WRAP_CONTENT, 1.0f));
				tv.setText(field.getLabel());
				tv.setPadding(dp(20), dp(5), dp(20), dp(5));
				tv.setMaxLines(Integer.MAX_VALUE);
				tv.setTextColor(textColor);
				TableRow row = new TableRow(table.getContext());
				row.addView(tv);
				table.addView(row);
				breakRow();
				currentRow = null;
				return null;
			}

			final LinearLayout fieldParent = obtainCell(field.getWidth());
			final FieldHolder holder = new FieldHolder(field, fieldParent, editId);
			
			final String labelText = field.getLabel(); 
			// A cell that is not FULL always gets a label view, even with empty text. A full-width
			// field without label text gets none, so getLabel returns null for it.
			if (field.getWidth() != FieldWidth.FULL || (labelText != null && !labelText.isEmpty())) {
				final TextView label = new TextView(fieldParent.getContext(), null, R.style.bold_text);
				label.setTextColor(textColor);
				label.setId(R.id.field_tag_label);
				label.setText(labelText);
				label.setPadding(0, dp(5), 0, dp(5));
				fieldParent.addView(label);
			}
			
			View editView;
			EditText editText;
			if (fieldType == FieldType.DATE) {
				final DatePickerEditText datePicker = new DatePickerEditText(fieldParent.getContext(), null);
				editText = datePicker;
				editText.setId(editId);
				// Relative date bounds are taken from today with the time cleared, so "PT0S"
				// compares against midnight today.
				final Date today = DatePickerEditText.clearTime(new Date());
				datePicker.setMinDate(parseDate(field.getMinValue(), today));
				datePicker.setMaxDate(parseDate(field.getMaxValue(), today));
				// The date picker has no text watcher. Its own date-change callback triggers the
				// form check.
				datePicker.addDateChangeListener((picker, oldDate, newDate) -> holder.notifyChanged());
				fieldParent.addView(editText);
			} else if (fieldType == FieldType.PHONE) {
				final PhoneEditText phoneET = new PhoneEditText(fieldParent.getContext(), null);
				editView = editText = phoneET;
				editText.setId(editId);
				// A maximum length of exactly 7 on a phone field becomes an input limit of 8
				// characters. Other maximum lengths add no filter here and are enforced only in
				// isValid.
				if (field.getMaxLength() != null && field.getMaxLength() == 7) {
					addMaxLength(editText, 8);
				}
				// A minimum length of 7 or less lets the phone view accept a seven-digit number.
				// Leaving the field optional makes empty input acceptable to it.
				if (field.getMinLength() != null && field.getMinLength() <= 7) {
					phoneET.setSevenDigitValid(true);
				}
				phoneET.setEmptyValid(!field.isRequired());
				phoneET.setValidityChangeListener(new Runnable() {
					@Override
					public void run() {
						holder.notifyChanged();
					}
				});
				fieldParent.addView(editView);
			} else if (fieldType == FieldType.NUMBER) {
				// A NUMBER field is a value text with plus and minus buttons, all routed to
				// holder.onStepClicked. Its starting 0 passes through setValue, so a field with
				// minimum "2" shows 2.
				final RelativeLayout stepper = new RelativeLayout(fieldParent.getContext());
				
				OnClickListener onStepClicked = new OnClickListener() {
					@Override
					public void onClick(View view) {
						holder.onStepClicked(view);
					}
				};
				final RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    final TextView valueView = new TextView(stepper.getContext()); 
			    valueView.setId(R.id.field_tag_value);
			    valueView.setTextColor(textColor);
			    valueView.setLayoutParams(rlParams);
			    valueView.setPadding(dp(8), 0, 0, 0);
			    stepper.addView(valueView);
			    createButton(stepper, R.id.field_tag_plus, onStepClicked);
			    createButton(stepper, R.id.field_tag_minus, onStepClicked);
				fieldParent.addView(stepper);
				// Set initial value that can be subsequently changed
				holder.setValue(0);
			} else if (fieldType == FieldType.CHECKBOX) {
				final CheckBox checkBox = new CheckBox(fieldParent.getContext());
				editView = checkBox;
				// The checkbox shows the field's help text next to the box, not a placeholder. A
				// small field gets 12sp text.
				checkBox.setText(field.getHelpText());
				checkBox.setTextColor(textColor);
				checkBox.setId(R.id.field_tag_value);
				if (field.isSmall()) {
					checkBox.setTextSize(12);
				}
				fieldParent.addView(editView);
			} else if (fieldType == FieldType.SELECT) {
				// The spinner lists the field's options in order. Its selection is read back as
				// the selected string, and picking an item triggers the form check.
				final Spinner spinner = new Spinner(fieldParent.getContext());
				editView = spinner;
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						fieldParent.getContext(), android.R.layout.simple_spinner_item, field.getOptions());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setId(R.id.field_tag_value);
				spinner.setBackgroundResource(backgroundFor(field.getWidth()));
				final int horizontalPad = dp(8);
				final int verticalPad = dp(10);
				spinner.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						holder.notifyChanged();
					}
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				fieldParent.addView(editView);
			} else {
				// Every remaining type is a plain EditText. The watcher and input type depend on
				// NAME, DIGITS or EMAIL, and all other types fall into the last branch with
				// sentence capitalisation.
				final EditText et = new EditText(fieldParent.getContext());
				editView = editText = et;
				editText.setId(editId);
				// The form's maximum length becomes an input filter here, so typing stops at the
				// limit.
				if (field.getMaxLength() != null) {
					addMaxLength(editText, field.getMaxLength());
				}
				final int inputType;
				if (fieldType == FieldType.NAME) {
					et.addTextChangedListener(createNameWatcher(holder));
					inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				} else if (fieldType == FieldType.DIGITS) {
					et.addTextChangedListener(createDigitsWatcher(holder));
					inputType = InputType.TYPE_CLASS_NUMBER;
				} else if (fieldType == FieldType.EMAIL) {
					et.addTextChangedListener(createRevalidateWatcher(holder));
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				} else {
					et.addTextChangedListener(createRevalidateWatcher(holder));
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				}
				et.setInputType(inputType);
				fieldParent.addView(editView);
			}
			
			// This is non-null only for date, phone and text fields, so the hint, background and
			// padding are applied only to those.
			editText = holder.getEditText();
			if (editText != null) {
				// The view's own state saving is off. Entries survive recreation instead through
				// the JSON that onSaveInstanceState stores and onCreate passes back into
				// buildFields.
				editText.setSaveEnabled(false);
				editText.setHint(field.getPlaceholder());
				editText.setBackgroundResource(backgroundFor(field.getWidth()));
				int horizontalPad = dp(8);
				int verticalPad = dp(10);
				editText.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
			}
			return holder;
		}
	}
	
	/**
	 * Shows the unavailable message, opens the StoreInfo screen and finishes this activity.
	 */
	private void showUnavailable() {
		showToast(getString(R.string.Sorry_Net_Check_In_is_currently_unavailable_at_this_location));
		startActivity(new Intent(getApplicationContext(), StoreInfo.class));
		finish();
	}
	
	/**
	 * Connects one FormField to the views built for it. Reading, writing, checking and enabling
	 * all look up child views inside the field's own cell, which is why the shared ids such as
	 * field_tag_value do not clash between fields.
	 */
	static class FieldHolder {
		private final FormField field;
		/**
		 * The cell LinearLayout from TableBuilder. Its enabled flag decides whether the field
		 * takes part in values and validation.
		 */
		private final View container;
		/**
		 * The EditText id given out by buildFields. It matches a child only for EditText-based
		 * types.
		 */
		private final int viewId;
		/**
		 * The single form-wide handler, set by buildFields after the initial values are applied.
		 */
		private Runnable changeListener;
		
		FieldHolder(FormField field, View container, int viewId) {
			this.field = field;
			this.container = container;
			this.viewId = viewId;
		}
		
		/**
		 * A missing value counts as 0. The new value goes through setValue, so it is kept within
		 * the field's limits. With max "4", pressing plus at 4 still shows 4.
		 */
		void onStepClicked(View v) {
			final Integer rawValue = (Integer)getRawValue();
			final int currentValue = rawValue == null ? 0 : rawValue.intValue(); 
			setValue(currentValue + (v.getId() == R.id.field_tag_minus ? -1 : 1));
			notifyChanged();
		}
		
		EditText getEditText() {
			return (EditText)getView().findViewById(viewId);
		}
		
		View getView() {
			return container;
		}
		
		TextView getLabel() {
			return (TextView) getView().findViewById(R.id.field_tag_label);
		}
		
		FormField getField() {
			return field;
		}
		
		/**
		 * The same as the raw value, except that a date is turned into a date-only string. This
		 * form is what gets saved and sent.
		 */
		Object getFormattedValue() {
			Object raw = getRawValue();
			if (raw != null && getField().getType() == FieldType.DATE) {
				raw = Utils.formatDateOnly((Date)raw);
			}
			return raw;
		}
		
		boolean isEnabled() {
			return getView().isEnabled();
		}
		
		void notifyChanged() {
			if (changeListener != null) {
				changeListener.run();
			}
		}
		
		void setChangeListener(Runnable runnable) {
			this.changeListener = runnable;
		}

		/**
		 * A disabled field always passes. An empty value passes only if the field is optional. Any
		 * other value must meet the checks for its type and the length limits.
		 */
		boolean isValid() {
			if (!isEnabled()) {
				return true;
			}
			final Object value = getRawValue();
			// A checkbox reads as "true" or "false", so it never counts as empty here. The
			// required-checkbox rule below handles it.
			if (value == null || value.toString().length() == 0) {
				return !getField().isRequired();
			}
			final FieldType fieldType = getField().getType();
			// The bounds are the ones parseDate gave the picker in buildField. A null bound is
			// skipped.
			if (fieldType == FieldType.DATE) {
				final Date dateValue = (Date) value;
				DatePickerEditText datePicker = (DatePickerEditText)getEditText();
				if (datePicker.getMinDate() != null && datePicker.getMinDate().after(dateValue)) {
					return false;
				}
				if (datePicker.getMaxDate() != null && datePicker.getMaxDate().before(dateValue)) {
					return false;
				}
			} else if (fieldType == FieldType.NUMBER) {
				// The limits are stored as strings and parsed on each check. For example min "1"
				// with a value of 0 fails.
				final Integer numValue = (Integer) value;
				if (getField().getMinValue() != null &&
						Integer.parseInt(getField().getMinValue()) > numValue.intValue()) {
					return false;
				}
				if (getField().getMaxValue() != null &&
						Integer.parseInt(getField().getMaxValue()) < numValue.intValue()) {
					return false;
				}
			} else if (fieldType == FieldType.CHECKBOX) {
				// A required checkbox must be ticked.
				if (getField().isRequired() && value != Boolean.TRUE) {
					return false;
				}
			} else if (fieldType == FieldType.SELECT) {
				// A required select fails unless the selected item is a non-empty string.
				if (getField().isRequired() && (!(value instanceof String) || ((String)value).isEmpty())) {
					return false;
				}
			} else {
				if (fieldType == FieldType.EMAIL) {
					final String emailValue = value.toString();
					final String emailPattern = "^[^@]+@[^@.]+(\\.[^@.]+)+$";
					if (!emailValue.matches(emailPattern)) {
						return false;
					}
				}
				int length = value.toString().length(); 
				// Phone length is the digit count, not the formatted text. "(555) 123-4567" has 10
				// digits, so the min and max lengths are also compared against that 10.
				if (fieldType == FieldType.PHONE) {
					length = ((PhoneEditText)getEditText()).getDigits().length();
					if (length != 7 && length != 10) {
						return false;
					}
				}
				if (getField().getMinLength() != null &&
						getField().getMinLength() > length) {
					return false;
				}
				if (getField().getMaxLength() != null &&
						getField().getMaxLength() < length) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Each type disables its own input views as well as the cell. Text-like fields also drop
		 * their hint while disabled, so an unused field shows nothing.
		 */
		void setEnabledState(boolean enabled) {
			getView().setEnabled(enabled);
			final FieldType fieldType = getField().getType();
			if (fieldType == FieldType.NUMBER) {
				getView().findViewById(R.id.field_tag_plus).setEnabled(enabled);
				getView().findViewById(R.id.field_tag_minus).setEnabled(enabled);
			} else if (fieldType == FieldType.CHECKBOX || fieldType == FieldType.SELECT) {
				getView().findViewById(R.id.field_tag_value).setEnabled(enabled);
			} else {
				getEditText().setEnabled(enabled);
				getEditText().setHint(enabled ? getField().getPlaceholder() : null);
			}
		}
		
		void setValue(Object value) {
			// Nothing can be written into a disabled field. buildFields therefore applies initial
			// values before it disables the fields a checkbox controls.
			if (value == null || !isEnabled()) {
				return;
			}
			final FieldType fieldType = getField().getType();
			if (fieldType == FieldType.CHECKBOX) {
				// Checkbox values are not restored
				return;
			} else if (fieldType == FieldType.DATE) {
				((DatePickerEditText)getEditText()).setDate(Utils.parseDateOnly(value.toString()));
			} else if (fieldType == FieldType.NUMBER) {
				// Keeps the value within the field's limits. With min "1" and max "5", 9 shows 5
				// and -2 shows 1.
				int current = ((Integer)value).intValue();
				final String minStr = getField().getMinValue();
				final Integer min = minStr == null ? null : Integer.valueOf(getField().getMinValue());
				final String maxStr = getField().getMaxValue();
				final Integer max = maxStr == null ? null : Integer.valueOf(getField().getMaxValue());
				if (min != null && min.intValue() > current) {
					current = min.intValue();
				} else if (max != null && max.intValue() < current) {
					current = max.intValue();
				}
				final TextView counter = (TextView)getView().findViewById(R.id.field_tag_value);
				counter.setText(String.valueOf(current));
			} else if (fieldType == FieldType.SELECT) {
				final Spinner spinner = (Spinner)getView().findViewById(R.id.field_tag_value);
				// A saved option missing from the current list leaves the spinner where it was.
				final int index = getField().getOptions().indexOf(value);
				if (index != -1) {
					spinner.setSelection(index);
				}
			} else {
				getEditText().setText(value.toString());
			}
		}
		
		/**
		 * Returns null for a disabled field, so collectFormValues leaves it out. The result type
		 * depends on the field: Date, Integer, Boolean, the selected item, or the text as a
		 * String.
		 */
		Object getRawValue() {
			if (!isEnabled()) {
				return null;
			}
			final FieldType fieldType = getField().getType();
			Object result;
			if (fieldType == FieldType.DATE) {
				result = ((DatePickerEditText)getEditText()).getDate();
			} else if (fieldType == FieldType.NUMBER) {
				final TextView counter = (TextView)getView().findViewById(R.id.field_tag_value);
				final String valueStr = counter.getText().toString();
				// An empty counter text reads as null, not 0.
				result = valueStr.length() == 0 ? null : Integer.valueOf(valueStr);
			} else if (fieldType == FieldType.CHECKBOX) {
				final CheckBox checkBox = (CheckBox)getView().findViewById(R.id.field_tag_value);
				result = checkBox.isChecked();
			} else if (fieldType == FieldType.SELECT) {
				final Spinner spinner = (Spinner)getView().findViewById(R.id.field_tag_value);
				result = spinner.getSelectedItem();
			} else {
				result = getEditText().getText().toString();
			}
			return result;
		}
	}

	private TableLayout getFieldContainer() {
		return (TableLayout) findViewById(R.id.checkin_field_container);
	}
	
	/**
	 * Finds the holder whose checkbox is this exact view instance, or null if none matches.
	 */
	private FieldHolder findCheckBoxField(List<FieldHolder> holders, CheckBox cb) {
		for (FieldHolder holder : holders) {
			if (holder.getField().getType() != FieldType.CHECKBOX) {
				continue;
			}
			final View container = holder.getView();
			if (container.findViewById(R.id.field_tag_value) == cb) {
				return holder;
			}
		}
		return null;
	}
	
	/**
	 * A checkbox field lists in its choices the extra keys of the fields it controls. Every other
	 * field whose extra is in that list is enabled or disabled with it.
	 */
	private void setDependentEnabled(List<FieldHolder> holders, FieldHolder fieldHolder, boolean enabled) {
		final List<String> choices = fieldHolder.getField().getChoices();
		if (choices != null && !choices.isEmpty()) {
			for (FieldHolder otherHolder : holders) {
				if (otherHolder == fieldHolder) {
					continue;
				}
				final FormField otherField = otherHolder.getField();
				if (choices.contains(otherField.getExtra())) {
					otherHolder.setEnabledState(enabled);
				}
			}
		}
	}
	
	private List<ServiceOption> getServices() {
		return sessionData.getServices();
	}
	
	/**
	 * Recolours the pair of stepper button backgrounds together. The two are expected to share one
	 * drawable structure, since each step of the recursion casts tag2 to tag1's type. State lists
	 * are tinted for each state. Layer drawables are tinted through their first layer. Gradient
	 * shapes are filled with the colour.
	 */
	@SuppressWarnings("deprecation")
	protected void tintDrawable(Drawable tag1, Drawable tag2, int tintColor) {
		if (tag1 instanceof StateListDrawable) {
			// Focused and pressed states get a darker shade. For example an HSV value of 1.0
			// becomes 0.8, while hue and saturation stay the same.
			final float[] hsv = new float[3];
			Color.colorToHSV(tintColor, hsv);
			hsv[2] *= 0.8f; // Reduce the value by 20%
			final int effectiveColor = Color.HSVToColor(hsv);
			StateListDrawable stateList1 = (StateListDrawable) tag1;
			// The state list is switched through each state so that getCurrent returns that
			// state's child, and then the original state is put back.
			final int[] origState = stateList1.getState();
			stateList1.setState(new int[0]);
			tag2.setState(new int[0]);
			tintDrawable(stateList1.getCurrent(), tag2.getCurrent(), tintColor);
			stateList1.setState(new int[] { android.R.attr.state_focused });
			tag2.setState(new int[] { android.R.attr.state_focused });
			tintDrawable(stateList1.getCurrent(), tag2.getCurrent(), effectiveColor);
			stateList1.setState(new int[] { android.R.attr.state_pressed });
			tag2.setState(new int[] { android.R.attr.state_pressed });
			tintDrawable(stateList1.getCurrent(), tag2.getCurrent(), effectiveColor);
			stateList1.setState(origState);
			tag2.setState(origState);
		} else if (tag1 instanceof LayerDrawable) {
			tintDrawable(((LayerDrawable)tag1).getDrawable(0), ((LayerDrawable)tag2).getDrawable(0), tintColor);
		} else if (tag1 instanceof GradientDrawable) {
			((GradientDrawable)tag1).setColor(tintColor);
			((GradientDrawable)tag2).setColor(tintColor);
		}
	}
	
	/**
	 * Runs on each resume. It translates each field label through the branding and tints NUMBER
	 * stepper buttons with the marker colour. A field without a label view is skipped completely,
	 * including its tinting.
	 */
	@SuppressWarnings("deprecation")
	protected void applyBranding(Branding branding) {
		for (FieldHolder holder : fields) {
			final TextView label = holder.getLabel();
			if (label == null) {
				continue;
			}
			label.setText(branding.translate(label.getText().toString()));
			if (holder.getField().getType() == FieldType.NUMBER) {
				final View view = holder.getView();
				tintDrawable(
						view.findViewById(R.id.field_tag_minus).getBackground(),
						view.findViewById(R.id.field_tag_plus).getBackground(), 
						branding.markerStyle.markerColor);
			}
		}
	}
	
	/**
	 * Builds every field, fills in values, links the keyboard's next-field order and sets up the
	 * checkbox dependencies, then returns the holders in form order without the label fields.
	 */
	protected List<FieldHolder> buildFields(List<FormField> formFields, Map<String, Object> values) {
		// A null map means there is no saved state. The guest's stored extras are used instead,
		// but only for countable fields.
		final boolean unmappedValues = values == null;
		if (unmappedValues) {
			values = getNciApp().getGuest().getExtras();
		}
		final List<FieldHolder> result = new ArrayList<FieldHolder>(formFields.size());
		final TableBuilder builder = new TableBuilder(getFieldContainer());
		
		// Names of fields controlled by a checkbox; these are left out of the focus chain
		final List<String> allChoices = new ArrayList<String>();
		// Collects every extra key that some checkbox controls. Fields with one of these keys are
		// not put into the next-field focus chain.
		for (FormField field : formFields) {
			allChoices.addAll(field.getChoices());
		}
		
		final Runnable formChangeHandler = new Runnable() {
			@Override
			public void run() {
				refreshLayout();
			}
		};
		
		EditText lastEditText = null;
		// The edit id is incremented for every field, labels included, so the third form field
		// gets id 103.
		int lastEditId = 100;
		for (FormField field : formFields) {
			++lastEditId;
			final FieldHolder fieldHolder = builder.buildField(field, lastEditId);
			if (fieldHolder == null) { // a kind of field that creates no editing control
				continue;
			}
			if (!unmappedValues || field.isCountable()) {
				fieldHolder.setValue(values.get(field.getName()));
			}
			result.add(fieldHolder);
			fieldHolder.setChangeListener(formChangeHandler);
			EditText editText = fieldHolder.getEditText();
			if (editText != null) {
				// The previous EditText points its next-focus-down at this field only when no
				// checkbox controls this field. The chain then carries on from this field in
				// either case.
				final boolean needNewLine = !allChoices.contains(field.getExtra());
				if (lastEditText != null && needNewLine) {
					lastEditText.setNextFocusDownId(lastEditId);
				}
				lastEditText = editText;
			}
		}
		// Fills the blank cell of a half row left open by the last field.
		builder.breakRow();
		OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxChanged(buttonView, isChecked);
			}
		};
		// Fields under a checkbox start disabled, because the checkbox itself is never restored
		// and starts unticked. The listener is attached after that so later toggles switch them on
		// or off.
		for (FieldHolder holder : result) {
			if (holder.getField().getType() != FieldType.CHECKBOX) {
				continue;
			}
			setDependentEnabled(result, holder, false);
			((CheckBox)holder.getView().findViewById(R.id.field_tag_value)).
					setOnCheckedChangeListener(checkedChangeListener);
		}
		return result;
	}

	/**
	 * Updates the dependents of the toggled checkbox and then re-checks the form, since enabling
	 * or disabling fields changes what counts as valid.
	 */
	protected void onCheckBoxToggled(CheckBox checkBox, boolean isChecked) {
		final FieldHolder holder = findCheckBoxField(fields, checkBox);
		if (holder != null) {
			setDependentEnabled(fields, holder, isChecked);
			holder.notifyChanged();
		}
	}
	
	/**
	 * Maps each field name to its formatted value, leaving out null values and therefore disabled
	 * fields.
	 */
	protected Map<String, Object> collectFormValues() {
		final Map<String, Object> data = new HashMap<String, Object>(fields.size());
		for (FieldHolder holder : fields) {
			Object value = holder.getFormattedValue();
			if (value != null) {
				data.put(holder.getField().getName(), value);
			}
		}
		return data;
	}
	
	private void refreshLayout() {
		refreshButtons();
	}

	private void onCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
		final CheckBox checkBox = (CheckBox) buttonView;
		onCheckBoxToggled(checkBox, isChecked);
	}

	/**
	 * Holders built in onCreate, in form order. Validation, saving, branding and the checkbox
	 * handler read from this list.
	 */
	private List<FieldHolder> fields;
	
	@Override
	protected String getStepName() {
		return getThemeHelper().getPersonalInfoLabel();
	}

	/**
	 * Rebuilds the form from the current category's fields. Any values saved under "formValues"
	 * are read back here, and the result is null on a fresh start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.checkin);
		getCheckInContainer().setVisibility(View.VISIBLE);
		Map<String, Object> formValues = getNciApp().parseBundleMap(savedInstanceState, "formValues", null);
		this.fields = buildFields(sessionData.getFormFields(getThemeHelper().getCategory()), formValues);
		refreshButtons();

		// When the outer layout takes focus, the first field EditText is passed to
		// dismissKeyboard.
		findViewById(R.id.checkinlayout).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				onCheckInFocusChange(v, hasFocus);
			}
		});
	}

	private void onCheckInFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			EditText editText = null;
			for (FieldHolder holder : fields) {
				editText = holder.getEditText();
				if (editText != null) {
					break;
				}
			}
			if (editText != null) {
				dismissKeyboard(editText);
			}
		}
	}

	/**
	 * Applies branding, then focuses the first EditText-based field if it is empty. The loop stops
	 * at the first such field either way.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		applyBranding(getThemeHelper());
		
		for (FieldHolder holder : fields) {
			final EditText editText = holder.getEditText();
			if (editText != null) {
				if (editText.getText().toString().length() == 0) {
					editText.requestFocus();
				}
				break;
			}
		}
	}

	/**
	 * Within 30 minutes of closing time the user must confirm before check-in goes ahead.
	 * Otherwise, including when the minutes-until-close value is negative, it goes ahead at once.
	 */
	@Override
	public void checkMeIn(View view) {
		dismissKeyboard(view);

		if (
				sessionData.getMinutesUntilClose() >= 0 && sessionData.getMinutesUntilClose() <= 30) {
			// A value of 0 or 1 shows "1 minute", and 12 shows "12 minutes".
			final String minutesLeft = Math.max(1, sessionData.getMinutesUntilClose()) + ((sessionData.getMinutesUntilClose() <= 1) ? " minute" : " minutes");
        	
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Utils.capitalize(getThemeHelper().getLocationType())+ " " +
                 	getString(R.string.Closing_Soon));
			alert.setMessage("This " + getThemeHelper().getLocationType() + " closes in " + minutesLeft + 
					", at " + sessionData.getTodayCloseTimeText() + ". Please arrive prior to closing time."); 
            
			alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		System.out.println("cancel");
            	}
            	});
    
            alert.setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		continueCheckIn(view, dialog, whichButton);
            	}
            	});

             alert.show();
		}
		else {
			super.checkMeIn(view);
		}
	}
	
	/**
	 * Inside the anonymous dialog listener, super refers to that listener's own superclass, so the
	 * superclass check-in is called through this method instead.
	 */
	private void continueCheckIn(View view, DialogInterface dialog, int whichButton) {
		super.checkMeIn(view);		
	}
	
	@Override
	protected int getStepIndex() {
		return 1;
	}

	@Override
	protected String getLogTag() {
		return "CheckIn";
	}

	/**
	 * Stores the collected values as JSON under "formValues", the key onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		final Map<String, Object> temp = collectFormValues();
		final JSONObject json = new JSONObject(temp);
		outState.putString("formValues", json.toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void refreshButtons() {
		super.refreshButtons();

		updateStepTitle();
	}
	
	/**
	 * Hides the step label when the step name is empty.
	 */
	@Override
	protected void updateStepTitle() {
		super.updateStepTitle();
		if (getStepName().isEmpty()) {
			stepLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the form values in the guest's extras and resets the earlier selections before
	 * choosing the next step.
	 */
	@Override
	protected void startCheckIn() {
		getNciApp().getGuest().setExtras(collectFormValues());
		getNciApp().resetSelections();
		// When an employee must be chosen, the employee picker opens if there are employees. If
		// there are none, check-in is reported as unavailable.
		if (sessionData.isChooseEmployee()) {
			if (sessionData.hasEmployees()) {
			    Intent selectEmployeeIntent = new Intent(this, SelectEmployee.class);
			    startActivityForResult(selectEmployeeIntent, 1);
				refreshButtons();
			    return;
			}
			else {
				showUnavailable();
				return;
			}
		}
		getNciApp().setEmployeeRequest(Employee.NEXT_AVAILABLE);
		// Several services open the service picker. Exactly one service is selected automatically,
		// and then either appointment times are fetched or the superclass check-in continues. No
		// services means check-in is unavailable.
		if (getServices().size() > 1) {
			Intent selectServiceIntent = new Intent(this, SelectService.class);
			startActivityForResult(selectServiceIntent, 1);
			refreshButtons();
		} else if (getServices().size() == 1) {
			getNciApp().setSelectedProducts(Collections.singleton(getServices().get(0)));
			if (sessionData.isAppointmentBased()) {
				fetchAppointmentTimes(-1L, Arrays.asList(getServices().get(0).getId()));
			} else {
				super.startCheckIn();
			}
		} else {
			showUnavailable();
		}
	}

	/**
	 * Every holder must pass isValid, and disabled fields always pass. An empty field list is
	 * therefore valid unless check-in is disabled.
	 */
	@Override
	protected boolean hasValidSelection() {
		// When check-in is disabled the selection is never valid.
		if (sessionData.isCheckInDisabled()) {
			return false;
		}
		for (FieldHolder holder : fields) {
			if (!holder.isValid()) {
				return false;
			}
		}
		return true;
	}
}
