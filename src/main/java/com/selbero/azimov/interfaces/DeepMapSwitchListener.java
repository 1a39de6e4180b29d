package com.selbero.azimov.interfaces;

import com.selbero.azimov.model.SwitchInfo;

/**
 * Told when the indoor map asks to switch to another map mode.
 */
public interface DeepMapSwitchListener {
    void onSwitch(SwitchInfo info);
}
