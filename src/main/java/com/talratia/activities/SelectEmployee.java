/*
 * Lists providers for selection, with a NEXT_AVAILABLE row ahead of the session's employees. Each
 * row shows either a next appointment time or a bucketed wait time, depending on whether the store
 * is appointment based. One refresher is registered on three session listener lists in onResume
 * and removed in onPause. Each time it fires, it refreshes wait info and then prunes the
 * selection. Check-in saves the single chosen provider and opens SelectService.
 */
package com.talratia.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.common.BoundedSet;
import app.common.Refresher;

import com.talratia.lifelabs.R;
import com.talratia.model.Employee;
import com.talratia.model.Utils;

import java.util.AbstractList;
import java.util.List;
import java.util.Set;

public class SelectEmployee extends BaseListActivity<Employee> {
    /**
     * Buckets by minutes / 5: 7 gives 1, "5-10"; 27 gives 5, "20-30"; 44 gives 8, "30-45"; 60
     * gives 12, "60+". Negative values mean no estimate.
     */
    private String formatWaitTime(int waitMinutes) {
        if (waitMinutes < 0) {
            return "N/A";
        }
        switch (waitMinutes / 5) {
            case 0:
                return "< 5 " + getString(R.string.mins);
            case 1:
                return "5-10 " + getString(R.string.mins);
            case 2:
                return "10-15 " + getString(R.string.mins);
            case 3:
                return "15-20 " + getString(R.string.mins);
            case 4:
            case 5:
                return "20-30 " + getString(R.string.mins);
            case 6:
            case 7:
            case 8:
                return "30-45 " + getString(R.string.mins);
            case 9:
            case 10:
            case 11:
                return "45-60 " + getString(R.string.mins);
            default:
                return "60+ " + getString(R.string.mins);
        }
    }

    private final Refresher refresher = this::onStoreDataChanged;

    private void onStoreDataChanged() {
        refreshWaitInfo();
    }

    @Override
    protected List<Employee> loadItems() {
        final List<Employee> employees = sessionData.getEmployees();
        // Reads through to the session's employee list on each call instead of copying it. Index 0
        // is always NEXT_AVAILABLE, and index i is employee i-1, so the size is one more than the
        // employee count.
        return new AbstractList<Employee>() {
            @Override
            public Employee get(int index) {
                return index == 0 ? Employee.NEXT_AVAILABLE : employees.get(index - 1);
            }

            @Override
            public int size() {
                return employees.size() + 1;
            }
        };
    }

    @Override
    protected Set<Employee> loadSelectedItems() {
        // Bound of 1 keeps at most one provider selected.
        BoundedSet<Employee> selection = new BoundedSet<>(1);
        Employee savedRequest = getNciApp().getEmployeeRequest();
        if (savedRequest != null) {
            selection.add(savedRequest);
        }
        return selection;
    }

    @Override
    protected ListLayoutIds createLayoutIds() {
        return new EmployeeLayoutIds();
    }

    @Override
    protected void saveSelection(Set<Employee> selection) {
        getNciApp().setEmployeeRequest(selection.isEmpty() ? null : selection.iterator().next());
    }

    @Override
    protected void initViews() {
        String headerText = getThemeHelper().getEmployeeSelectLabel();
        if (headerText != null) {
            setTextById(R.id.list_header_left, headerText);
        } else {
            setTextById(R.id.list_header_left, getString(R.string.Provider));
            setTextById(R.id.list_header_right, getString(sessionData.isAppointmentBased() ? R.string.Next_Appt : R.string.Wait_Time));
        }
        setHeaderWeight(headerText != null);
    }

    @Override
    protected void bindItemView(View view, Employee employee) {
        TextView timeView = view.findViewById(R.id.empwait);
        // In appointment mode, an employee with id above 0 shows their own next appointment, while
        // NEXT_AVAILABLE and ids of 0 or less show the session-wide next appointment. Otherwise
        // the employee's wait minutes are bucketed by formatWaitTime.
        String displayText = sessionData.isAppointmentBased()
                ? Utils.formatTimeOnly(employee.getId() > 0 ? employee.getNextAppointmentTime() : sessionData.getNextAppointmentTime())
                : formatWaitTime(sessionData.getEmployeeWaitMinutes(employee.getId()));
        timeView.setText(displayText);
    }

    @Override
    protected String getStepName() {
        return getThemeHelper().getEmployeeSelectLabel();
    }

    @Override
    protected void onPause() {
        // Removes exactly the three registrations made in onResume, so no callbacks reach a paused
        // screen.
        sessionData.removeWaitTimeListener(refresher);
        sessionData.removeChangeListener(refresher);
        sessionData.removeEmployeeListener(refresher);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionData.addWaitTimeListener(refresher);
        sessionData.addChangeListener(refresher);
        sessionData.addEmployeeListener(refresher);
        // Runs once immediately so the list reflects current data on return to the screen.
        refresher.execute();
    }

    @Override
    protected int getStepIndex() {
        // Fixed as the second step.
        return 2;
    }

    @Override
    protected String getLogTag() {
        return "SelectEmployee";
    }

    @Override
    protected void refreshWaitInfo() {
        super.refreshWaitInfo();
        // Runs after the base refresh so the selection is checked against the refreshed data.
        pruneSelection();
    }

    @Override
    protected void startCheckIn() {
        // Nothing happens until a provider is chosen.
        if (selectedItems.isEmpty()) return;
        saveSelection(selectedItems);
        // Request code 1 marks the return from the service step.
        startActivityForResult(new Intent(this, SelectService.class), 1);
        refreshButtons();
    }

    private static class EmployeeLayoutIds implements ListLayoutIds {
        @Override
        public int layoutId() {
            return R.layout.selectemployee;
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
            return R.id.selectemployeelistview;
        }

        @Override
        public int headerLayoutId() {
            return R.id.empname;
        }
    }
}
