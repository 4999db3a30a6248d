/*
 * Builds the main settings list: a title bar with an icon, two FAQ rows, an about row and a row
 * showing the installed version name. Every size comes from the screen height read in onAttach.
 * Each clickable row sends tag "SettingMainFragment" and its index, 0, 1 or 2, to the host through
 * SettingListener, and the host decides what to show. The version text is looked up again each
 * time the view is created.
 */
package com.renvetro.mirroringOBkwd.settings.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvetro.mirroringOBkwd.R;
import com.renvetro.mirroringOBkwd.settings.callback.SettingListener;

public class SettingMainFragment extends Fragment {
    private Context mContext;

    private int mScreenWidth;

    /**
     * Height of the default display in pixels, taken in onAttach; the views below are sized as
     * fractions of it.
     */
    private int mScreenHeight;

    private RelativeLayout mTitleLayout;
    private ImageView mTitleImage;

    private LinearLayout mFaqOneLayout;
    private LinearLayout mFaqTwoLayout;
    private LinearLayout mAboutLayout;
    private LinearLayout mAppVersionLayout;

    private TextView mAppVersionText;

    private SettingListener mListener;

    @Override
    public void onAttach(Context sContext) {
        super.onAttach(sContext);

        mContext = sContext;

        WindowManager wm = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics sMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(sMetrics);
        mScreenWidth = sMetrics.widthPixels;
        mScreenHeight = sMetrics.heightPixels;
        // The host activity must implement SettingListener, or this cast throws
        // ClassCastException.
        mListener = (SettingListener) mContext;

    }

    @Override
    public void onCreate(Bundle sSavedInstanceState) {
        super.onCreate(sSavedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater sInflater, ViewGroup sContainer,
            Bundle sSavedInstanceState) {
        View mMainLayoutView = sInflater.inflate(R.layout.settings_main_fragment, sContainer,
                false);

        /* title */
        mTitleLayout = (RelativeLayout) mMainLayoutView
                .findViewById(R.id.id_setting_main_title_layout);
        LayoutParams sTitleParam = mTitleLayout.getLayoutParams();
        // Integer division: a 1920-pixel-high screen gives a 147-pixel title bar.
        sTitleParam.height = mScreenHeight / 13;
        mTitleLayout.setLayoutParams(sTitleParam);

        mTitleImage = (ImageView) mMainLayoutView.findViewById(R.id.id_setting_title_image_view);
        LayoutParams sTitleImageParam = mTitleImage.getLayoutParams();
        // Both sides use the same fraction, so the icon stays square: 128 by 128 on a 1920-pixel
        // screen.
        sTitleImageParam.width = mScreenHeight / 15;
        sTitleImageParam.height = mScreenHeight / 15;
        mTitleImage.setLayoutParams(sTitleImageParam);

        /* faqOne */
        mFaqOneLayout = (LinearLayout) mMainLayoutView
                .findViewById(R.id.id_setting_faq_one_layout);
        LayoutParams sFaqOneParams = mFaqOneLayout.getLayoutParams();
        // Every row gets one eighth of the height, 240 pixels on a 1920-pixel screen, so four rows
        // fill half of it.
        sFaqOneParams.height = mScreenHeight / 8;
        mFaqOneLayout.setLayoutParams(sFaqOneParams);
        mFaqOneLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View sView) {
                // The listener stays null only before onAttach.
                if (mListener != null) {
                    // Index 0 makes the host replace this list with the first FAQ page and record
                    // it on the back stack.
                    mListener.onSettingSelected("SettingMainFragment", 0);
                }
            }
        });

        /* faqTwo */
        mFaqTwoLayout = (LinearLayout) mMainLayoutView
                .findViewById(R.id.id_setting_faq_two_layout);
        LayoutParams sFaqTwoParams = mFaqTwoLayout.getLayoutParams();
        sFaqTwoParams.height = mScreenHeight / 8;
        mFaqTwoLayout.setLayoutParams(sFaqTwoParams);
        mFaqTwoLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View sView) {
                if (mListener != null) {
                    // Index 1 opens the second FAQ page the same way.
                    mListener.onSettingSelected("SettingMainFragment", 1);
                }
            }
        });

        /* about */
        mAboutLayout = (LinearLayout) mMainLayoutView.findViewById(R.id.id_setting_about_layout);
        LayoutParams sAboutLayoutParams = mAboutLayout.getLayoutParams();
        sAboutLayoutParams.height = mScreenHeight / 8;
        mAboutLayout.setLayoutParams(sAboutLayoutParams);
        mAboutLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View sView) {
                if (mListener != null) {
                    // Index 2 makes the host show the about dialog over this list without changing
                    // fragments.
                    mListener.onSettingSelected("SettingMainFragment", 2);
                }
            }
        });

        /* app version */
        mAppVersionLayout = (LinearLayout) mMainLayoutView
                .findViewById(R.id.id_setting_app_version_layout);
        LayoutParams sAppVersionLayoutParams = mAppVersionLayout.getLayoutParams();
        sAppVersionLayoutParams.height = mScreenHeight / 8;
        mAppVersionLayout.setLayoutParams(sAppVersionLayoutParams);
        mAppVersionText = (TextView) mMainLayoutView
                .findViewById(R.id.id_setting_app_version_text_view);

        // The version comes from this app's own package entry.
        PackageManager sPm = mContext.getPackageManager();
        PackageInfo sPI;
        try {
            // Flag 0 asks only for basic package info, which already carries versionName.
            sPI = sPm.getPackageInfo(mContext.getPackageName(), 0);
            mAppVersionText.setText(sPI.versionName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return mMainLayoutView;
    }
}
