/*
 * Hosts the settings screens in one container view, starting with the main list; the FAQ pages
 * replace it on demand. Fragments report taps through onSettingSelected as a sender tag plus an
 * item index, and this activity turns each pair into a fragment transaction, a back-stack pop or
 * the about dialog. It registers with the application object in onCreate and unregisters in
 * onDestroy.
 */
package com.renvetro.mirroringOBkwd.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.renvetro.mirroringOBkwd.KenwoodMirrorApplication;
import com.renvetro.mirroringOBkwd.R;
import com.renvetro.mirroringOBkwd.settings.about.AboutDialog;
import com.renvetro.mirroringOBkwd.settings.callback.SettingListener;
import com.renvetro.mirroringOBkwd.settings.fragment.FaqOneFragment;
import com.renvetro.mirroringOBkwd.settings.fragment.FaqTwoFragment;
import com.renvetro.mirroringOBkwd.settings.fragment.SettingMainFragment;

public class SettingsActivity extends Activity implements SettingListener {
    /**
     * Set in onCreate and needed again in onDestroy to unregister this activity.
     */
    private KenwoodMirrorApplication mApp;

    @Override
    protected void onCreate(Bundle sSavedInstanceState) {
        super.onCreate(sSavedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_main);
        // On recreation the fragment manager restores the main fragment from saved state, so
        // adding one here would stack a duplicate.
        if (sSavedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.setting_container, new SettingMainFragment(), "SettingMainFragment")
                    .commit();
        }

        mApp = (KenwoodMirrorApplication) getApplication();
        mApp.addActivity(SettingsActivity.this);
        // Runs on every onCreate, including recreation, so the about dialog opens each time the
        // activity is built.
        showAboutDialog();
    }

    @Override
    protected void onDestroy() {
        mApp.removeActivity(SettingsActivity.this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showAboutDialog() {
        AboutDialog mAboutDialog =  new AboutDialog(SettingsActivity.this);
        mAboutDialog.show();
    }

    @Override
    public final void onSettingSelected(String sFragmentTag, int sSelectedId) {
        if (sFragmentTag.equals("SettingMainFragment")) {
            switch (sSelectedId) {
                case 0:
                    FragmentManager mFragmentManagerOne = getFragmentManager();
                    FaqOneFragment mFaqOneFragment = new FaqOneFragment();
                    FragmentTransaction mQuestionOneTransaction = mFragmentManagerOne
                            .beginTransaction();
                    mQuestionOneTransaction.replace(R.id.setting_container, mFaqOneFragment,
                            "QuestionOneFragment");
                    // Recording the replace lets popBackStack or the back key undo it and bring
                    // back the main list.
                    mQuestionOneTransaction.addToBackStack(null);
                    // Unlike commit, this does not throw after the activity has saved its state,
                    // though the change may then be lost.
                    mQuestionOneTransaction.commitAllowingStateLoss();
                    break;
                case 1:
                    FragmentManager mFragmentManagerTwo = getFragmentManager();
                    FaqTwoFragment mFaqTwoFragment = new FaqTwoFragment();
                    FragmentTransaction mQuestionTwoTransaction = mFragmentManagerTwo
                            .beginTransaction();
                    mQuestionTwoTransaction.replace(R.id.setting_container, mFaqTwoFragment,
                            "QuestionTwoFragment");
                    mQuestionTwoTransaction.addToBackStack(null);
                    mQuestionTwoTransaction.commitAllowingStateLoss();
                    break;

                case 2:
                    showAboutDialog();
                    break;

                default:
                    break;
            }

        } else if (sFragmentTag.equals("QuestionOneFragment")) {
            switch (sSelectedId) {
                case 0:
                    // Undoes the replace that showed this FAQ page, so the main list returns.
                    getFragmentManager().popBackStack();
                    break;

                default:
                    break;
            }
        } else if (sFragmentTag.equals("QuestionTwoFragment")) {
            switch (sSelectedId) {
                case 0:
                    getFragmentManager().popBackStack();
                    break;

                default:
                    break;
            }
        }
    }
}
