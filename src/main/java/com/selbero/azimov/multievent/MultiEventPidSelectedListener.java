package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;

import com.pritelor.core.model.Model;
import com.selbero.azimov.Loader;
import com.selbero.azimov.model.Pid;

/**
 * Loads the picked event: it becomes the selected pid and the app starts over from the loader,
 * which opens (or downloads) that event's database.
 */
public class MultiEventPidSelectedListener implements OnPidSelectedListener {
    private final Activity mActivity;

    public MultiEventPidSelectedListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onPidSelected(Pid pid) {
        Model.sharedInstance().selectPid(pid.getPid());

        if (mActivity != null) {
            Intent loader = new Intent(mActivity, Loader.getLoaderClass());
            loader.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(loader);
            mActivity.finish();
        }
    }
}
