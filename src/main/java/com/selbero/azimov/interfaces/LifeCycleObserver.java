package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * An object that follows the life cycle of the activity or fragment hosting it.
 */
public interface LifeCycleObserver extends OnBackPressListener {
    void onCreate(Bundle savedState);

    void onRestore(Bundle savedState);

    void onSave(Bundle stateToSave);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
