/*
 * Lists services to choose, limited to the selected employee's product ids when that employee's id
 * is 0 or above. An empty id list means all services are shown. The employee request saved by
 * SelectEmployee must be present, since its id is read right away. A refresher, registered in
 * onResume and removed in onPause, refilters and refreshes wait info. Walk-in stores check in
 * through the base class, while appointment-based stores fetch appointment times for the chosen
 * employee and services.
 */
package com.talratia.activities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.common.BoundedSet;
import app.common.Refresher;

import com.talratia.lifelabs.R;
import com.talratia.model.Employee;
import com.talratia.model.ServiceOption;

public class SelectService extends BaseListActivity<ServiceOption> {
    private List<ServiceOption> allServices;
    private Employee selectedEmployee;
    private List<ServiceOption> shownServices;

    private final Refresher refresher = this::onStoreDataChanged;

    private void onStoreDataChanged() {
        // For ids below 0, shownServices is the session list itself, so filtering, which clears it
        // first, must be skipped.
        if (selectedEmployee.getId() >= 0) {
            filterServices();
        }
        refreshWaitInfo();
    }

    @Override
    protected List<ServiceOption> loadItems() {
        selectedEmployee = getNciApp().getEmployeeRequest();
        allServices = sessionData.getServices();
        if (selectedEmployee.getId() < 0) {
            // Shares the session list rather than copying it.
            shownServices = allServices;
        } else {
            // A separate list, so the clear in filterServices never touches the session's
            // services.
            shownServices = new ArrayList<>();
            filterServices();
        }
        return shownServices;
    }

    @Override
    protected Set<ServiceOption> loadSelectedItems() {
        Set<ServiceOption> selection = getNciApp().getSelectedProducts();
        // Without multi-select, the saved products are copied into a set bounded to one.
        if (!getThemeHelper().markerStyle.serviceMultiSelect) {
            BoundedSet<ServiceOption> limitedSelection = new BoundedSet<>(1);
            limitedSelection.addAll(selection);
            selection = limitedSelection;
        }
        return selection;
    }

    @Override
    protected ListLayoutIds createLayoutIds() {
        return new ServiceLayoutIds();
    }

    @Override
    protected void saveSelection(Set<ServiceOption> selection) {
        getNciApp().setSelectedProducts(selection);
    }

    @Override
    protected void initViews() {
        String headerText = getThemeHelper().getServiceSelectLabel();
        if (headerText != null) {
            setTextById(R.id.list_header_left, headerText);
        } else {
            setTextById(R.id.list_header_left, getString(R.string.Service));
        }
        setHeaderWeight(headerText != null);
    }

    /**
     * Rebuilds shownServices in place. With allowed ids 3 and 7 and services 1, 3, 5 and 7, it
     * keeps 3 and 7; with no allowed ids, it keeps all.
     */
    protected void filterServices() {
        shownServices.clear();
        List<Long> allowedIds = selectedEmployee.getProductIds();
        if (allowedIds.isEmpty()) {
            shownServices.addAll(allServices);
        } else {
            for (ServiceOption service : allServices) {
                if (allowedIds.contains(service.getId())) {
                    shownServices.add(service);
                }
            }
        }
    }

    @Override
    protected String getStepName() {
        return getThemeHelper().getServiceSelectLabel();
    }

    @Override
    protected void onPause() {
        sessionData.removeServiceListener(refresher);
        // The listener is also attached to the employee object itself, so changes to that employee
        // refilter the list.
        selectedEmployee.removeListener(refresher);
        sessionData.removeChangeListener(refresher);
        sessionData.removeEmployeeListener(refresher);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionData.addServiceListener(refresher);
        selectedEmployee.addListener(refresher);
        sessionData.addChangeListener(refresher);
        sessionData.addEmployeeListener(refresher);
        refresher.execute();
    }

    @Override
    protected int getStepIndex() {
        int index = computeStepCount();
        // In appointment mode this step comes one before the count, e.g. a count of 4 gives 3.
        return sessionData.isAppointmentBased() ? index - 1 : index;
    }

    @Override
    protected String getLogTag() {
        return "SelectService";
    }

    @Override
    protected void refreshWaitInfo() {
        // A walk-in store with a specific employee (id above 0) shows that employee's wait; all
        // other cases use the base display.
        if (!sessionData.isAppointmentBased() && selectedEmployee.getId() > 0) {
            showWaitFor(selectedEmployee);
        } else {
            super.refreshWaitInfo();
        }
        pruneSelection();
    }

    @Override
    protected void startCheckIn() {
        // Saved before either path so both see the chosen services.
        getNciApp().setSelectedProducts(selectedItems);
        if (!sessionData.isAppointmentBased()) {
            super.startCheckIn();
        } else {
            // Service ids are collected in the selection's iteration order and sent with the
            // employee id.
            List<Long> selectedIds = new ArrayList<>(selectedItems.size());
            for (ServiceOption service : selectedItems) {
                selectedIds.add(service.getId());
            }
            fetchAppointmentTimes(selectedEmployee.getId(), selectedIds);
        }
    }

    private static class ServiceLayoutIds implements ListLayoutIds {
        @Override
        public int layoutId() {
            return R.layout.selectservice;
        }

        @Override
        public int itemLayoutId() {
            return R.layout.cell;
        }

        @Override
        public int checkBoxId() {
            return R.id.check;
        }

        @Override
        public int listViewId() {
            return R.id.selectservicelistview;
        }

        @Override
        public int headerLayoutId() {
            return R.id.label;
        }
    }
}
