/*
 * Base activity that ties each screen to the app's selected store and that store's branding.
 * onCreate initializes the app and keeps the selected location in sessionData. Each onResume then
 * looks up branding for that store, gives the primary and secondary buttons pressed-state text
 * colors built from the marker color, translates their labels, and draws a one-dp outline in that
 * color on each shape in the secondary button's background. setContentView puts the activity title
 * into the title view and sets the primary button's label.
 */
package com.talratia.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.talratia.NCIApp;
import com.talratia.model.Branding;
import com.talratia.model.Store;
import com.talratia.model.Utils;
import com.talratia.lifelabs.R;
import com.mellania.android.shared.activities.BaseActivity;

public abstract class NciBaseActivity extends BaseActivity {

    public NCIApp getNciApp() {
        return (NCIApp) getApplication();
    }

    public Branding getThemeHelper() {
        // Reads sessionData, so it returns branding for the store that onCreate chose.
        return getNciApp().getInfoFor(sessionData);
    }

    protected Store sessionData;

    protected void setTextResource(int viewId, int resId) {
        ((TextView) findViewById(viewId)).setText(resId);
    }

    protected void setTextById(int viewId, CharSequence value) {
        ((TextView) findViewById(viewId)).setText(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app is initialized before the selected location is read from it.
        getNciApp().initialize(this);

        sessionData = getNciApp().getSelectedLocation();
    }

    public void onPoweredByClick(View view) {
        startActivity(new Intent(this, LicensePreview.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Branding theme = getThemeHelper();

        Integer tintColor = theme.markerStyle.markerColor;
        ColorStateList textColorList = Utils.createPressedColorStateList(tintColor);
        if (getPrimaryButton() != null) {
            getPrimaryButton().setTextColor(textColorList);
            // The label is translated from its current text, including the text that
            // setContentView set.
            getPrimaryButton().setText(theme.translate(getPrimaryButton().getText().toString()));
        }
        if (getSecondaryButton() != null) {
            getSecondaryButton().setTextColor(textColorList);
            getSecondaryButton().setText(theme.translate(getSecondaryButton().getText().toString()));

            // Converts one density-independent pixel to pixels (3 on a 3.0-density screen) to use
            // as the outline width.
            int px1 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());
            // Both casts require a StateListDrawable background whose children are
            // GradientDrawables; any other kind throws ClassCastException.
            StateListDrawable listDrawable = (StateListDrawable) getSecondaryButton().getBackground();
            DrawableContainer.DrawableContainerState drawableContainer = (DrawableContainer.DrawableContainerState) listDrawable.getConstantState();
            Drawable[] drawableItems = drawableContainer.getChildren();

            for(int i = 0; i < drawableItems.length; i++) {
                GradientDrawable gradientItem = (GradientDrawable)drawableItems[i];
                // Empty child slots are skipped.
                if(gradientItem != null) {
                    gradientItem.setStroke(px1, tintColor.intValue());
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        getTitleView().setText(getTitle());

        // Uses the value under BackButtonTextKey, or the Back string when there is none.
        String backButtonText = getExtraOrDefault("BackButtonTextKey", getString(R.string.Back));
        getPrimaryButton().setText(backButtonText);
    }
}
