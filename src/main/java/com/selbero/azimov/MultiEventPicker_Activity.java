package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.fragments.MultiEventPicker_F;

/**
 * The multi-event catalog (MultiEventPicker_F); picking an event starts the app on it. Screens
 * shown before an event is open (such as the login) use the same frame: their fragment goes in
 * R.id.layout, croutons in R.id.crouton_place, and dialogs posted on the bus are shown.
 */
public class MultiEventPicker_Activity extends AppCompatActivity {

    private DialogController mDialogController;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        FrameLayout root = new FrameLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.layout);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout croutonPlace = new FrameLayout(this);
        croutonPlace.setId(R.id.crouton_place);
        root.addView(croutonPlace, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        mDialogController = new DialogController(this);
        mDialogController.onCreate(savedState);

        // screens built on this frame add their own fragment
        if (savedState == null && getClass() == MultiEventPicker_Activity.class) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout, new MultiEventPicker_F()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDialogController.onResume();
    }

    @Override
    protected void onPause() {
        mDialogController.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout);
        if (fragment instanceof MultiEventPicker_F && ((MultiEventPicker_F) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
