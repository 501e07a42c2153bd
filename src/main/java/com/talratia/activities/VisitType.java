/*
 * Start screen that lists visit types taken from the app's service filters. Tapping one stores it
 * on the app and opens the store locator. A guest whose linked check-in has a display name and is
 * less than 6 hours old is sent straight to the locator with that name as the visit type.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talratia.model.WaitListEntry;
import com.talratia.lifelabs.R;

import java.util.List;

public class VisitType extends NciBaseActivity {

    private void setupVisitTypeList() {
        // Both lookups are given null. The list is captured by the click listener so a tapped
        // position maps back to its string.
        final List<String> items = getNciApp().getInfoFor(null).getServiceFilters(null);

        // using the adapter pattern to bind data to views
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.visittype_listview, items);
        ListView lv = (ListView) findViewById(R.id.visitTypeListView);
        lv.setAdapter(adapter);

        // add an onclick handler
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Stored on the app, where finishCheckInWithResult later copies it to the guest as
                // the display name.
                getNciApp().selectedVisitType = items.get(position);
                startActivity(new Intent(getApplicationContext(), LocatorActivity.class));
            }
        });
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visittype);

        // The primary button is hidden but keeps its space in the layout.
        getPrimaryButton().setVisibility(View.INVISIBLE);

        setTitle(R.string.Visit_Type_Title);

        setupVisitTypeList();

        WaitListEntry user = getNciApp().getGuest();

        // 6 * 60 * 60 * 1000 = 21600000 ms. With no guest the expiry is 0, which is never later
        // than the current time.
        long whenWaitExpires = user != null ? user.getCheckInTime() + (6*60*60*1000) : 0; // NCI waitlist entry does not expire until 6 hours after the check in has occured
        // All five conditions must hold. The locator is started on top of this screen, which stays
        // in the back stack.
        if ((user != null) && (user.isLinked()) && (user.getDisplayName() != null) && !user.getDisplayName().isEmpty() && (whenWaitExpires > System.currentTimeMillis()) ) {
            getNciApp().selectedVisitType = user.getDisplayName();
            Intent intent = new Intent(getApplicationContext(), LocatorActivity.class);
            startActivity(intent);
        }
    }
}
