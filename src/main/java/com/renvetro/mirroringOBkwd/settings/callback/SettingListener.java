/*
 * Lets fragments report a tap to their host as sender tag plus item index.
 */
package com.renvetro.mirroringOBkwd.settings.callback;

public interface SettingListener {
    public void onSettingSelected(String fragmentTag, int selectedId);
}
