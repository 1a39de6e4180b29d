package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbero.azimov.controllers.CroutonController;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.fragments.IntroPager_F;
import com.selbero.azimov.model.Intro;

import java.io.Serializable;

/**
 * Shows the intro pages of the startup (IntroPager_F) for the loader. It ends with the result
 * Loader.RESULT_INTRO_DONE once the pages are done, or when Back skips pages that are not
 * mandatory; Back on a mandatory page ends it without that result, which stops the startup.
 */
public class LoaderIntro_Activity extends AppCompatActivity {

    /**
     * The page to show: an Intro.IntroPage, or the name of a page of the event's intros.
     */
    public static final String EXTRA_PAGE = "com.selbero.azimov.LoaderIntro_Activity.EXTRA_PAGE";

    private CroutonController mCroutonController;
    private DialogController mDialogController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        mCroutonController = new CroutonController(this);
        mDialogController = new DialogController(this);
        mDialogController.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Serializable page = getIntent().getSerializableExtra(EXTRA_PAGE);
            IntroPager_F pager = page instanceof String
                    ? IntroPager_F.newInstance((String) page)
                    : IntroPager_F.newInstance(page instanceof Intro.IntroPage ? (Intro.IntroPage) page : Intro.IntroPage.STARTUP);
            getSupportFragmentManager().beginTransaction().add(R.id.layout, pager).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCroutonController.onResume();
        mDialogController.onResume();
    }

    @Override
    protected void onPause() {
        mCroutonController.onPause();
        mDialogController.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout);
        if (fragment instanceof IntroPager_F && ((IntroPager_F) fragment).isIntroMandatory()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(Loader.RESULT_INTRO_DONE);
        }
        finish();
    }
}
