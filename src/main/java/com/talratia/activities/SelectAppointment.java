/*
 * Offers the appointment times in a single-choice list. Each row is labelled with the requested
 * employee, or NEXT_AVAILABLE when none is requested. The raw time strings come from the launching
 * intent or from saved state, and they survive recreation through onSaveInstanceState. The chosen
 * time is stored in the app. On check-in the selection is saved before the base class continues.
 */
package com.talratia.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.common.BoundedSet;

import com.talratia.lifelabs.R;
import com.talratia.model.AppDate;
import com.talratia.model.Employee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SelectAppointment extends BaseListActivity<AppDate> {
    private ArrayList<String> rawAppointmentTimes;
    private Employee employee;

    @Override
    protected List<AppDate> loadItems() {
        return AppDate.parseList(rawAppointmentTimes);
    }

    @Override
    protected Set<AppDate> loadSelectedItems() {
        // Created with a bound of 1, since only one appointment time is kept.
        BoundedSet<AppDate> selection = new BoundedSet<>(1);
        Date selectedTime = getNciApp().getAppointmentTime();
        if (selectedTime != null) {
            selection.add(new AppDate(selectedTime.getTime()));
        }
        return selection;
    }

    @Override
    protected ListLayoutIds createLayoutIds() {
        return new AppointmentLayoutIds();
    }

    @Override
    protected void saveSelection(Set<AppDate> selection) {
        // An empty selection clears the stored time to null; otherwise the first element is
        // stored.
        getNciApp().setAppointmentTime(selection.isEmpty() ? null : selection.iterator().next());
    }

    @Override
    protected void initViews() {
        String headerText = getThemeHelper().getAppointmentSelectLabel();
        if (headerText != null) {
            setTextById(R.id.list_header_left, headerText);
        } else {
            setTextById(R.id.list_header_left, getString(R.string.Provider));
            // Newlines in the label are replaced by spaces so it fits the one-line header.
            setTextById(R.id.list_header_right, getString(R.string.Appt__Time).replace("\n", " "));
        }
        setHeaderWeight(headerText != null);
    }

    @Override
    protected void bindItemView(View view, AppDate appDate) {
        TextView employeeNameView = view.findViewById(R.id.empname);
        // Every row shows the same employee; the time itself is not set here.
        employeeNameView.setText(employee.toString());
    }

    @Override
    protected String getStepName() {
        return getThemeHelper().getAppointmentSelectLabel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate so they are in place when the base class setup
        // runs.
        rawAppointmentTimes = savedInstanceState != null
                ? savedInstanceState.getStringArrayList("rawAppointmentTimes")
                : getIntent().getStringArrayListExtra("rawAppointmentTimes");
        Employee request = getNciApp().getEmployeeRequest();
        employee = request == null ? Employee.NEXT_AVAILABLE : request;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // With no items, the selection is set to null.
        super.onResume();
        // Preselect the first slot in the list, unless a time is chosen already
        if (selectedItems.isEmpty())
            setSelectedItem(items.isEmpty() ? null : items.get(0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putStringArrayList("rawAppointmentTimes", rawAppointmentTimes);
    }

    @Override
    protected int getStepIndex() {
        // Uses the base class's step count directly as this step's index.
        return computeStepCount();
    }

    @Override
    protected String getLogTag() {
        return "SelectAppointment";
    }

    @Override
    protected void startCheckIn() {
        // The current selection is written to the app before the base check-in runs.
        saveSelection(selectedItems);
        super.startCheckIn();
    }

    private static class AppointmentLayoutIds implements ListLayoutIds {
        @Override
        public int layoutId() {
            return R.layout.selectappointment;
        }

        @Override
        public int itemLayoutId() {
            return R.layout.employeecell;
        }

        @Override
        public int checkBoxId() {
            return R.id.check;
        }

        @Override
        public int listViewId() {
            return R.id.selectappointmentlistview;
        }

        @Override
        public int headerLayoutId() {
            return R.id.empwait;
        }
    }
}
