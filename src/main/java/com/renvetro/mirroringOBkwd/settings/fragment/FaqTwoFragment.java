/*
 * Shows the second FAQ page in the same way as the first, with its own layout and IDs. Title bar,
 * back button and question header are sized from the screen height captured in onAttach. The back
 * button reports tag "QuestionTwoFragment" with index 0, which the host activity handles by
 * popping the back stack.
 */
package com.renvetro.mirroringOBkwd.settings.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvetro.mirroringOBkwd.R;
import com.renvetro.mirroringOBkwd.settings.callback.SettingListener;

public final class FaqTwoFragment extends Fragment {
    private Context mContext;

    private int mScreenWidth;

    /**
     * Display height in pixels at attach time; the sizes in onCreateView divide it.
     */
    private int mScreenHeight;

    private RelativeLayout mTitleLayout;
    private Button mBackButton;

    private LinearLayout mQuestionTitle;

    private SettingListener mListener;

    @Override
    public final void onAttach(Context sContext) {
        super.onAttach(sContext);

        mContext = sContext;

        WindowManager wm = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics sMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(sMetrics);
        mScreenWidth = sMetrics.widthPixels;
        mScreenHeight = sMetrics.heightPixels;
        // Fails with ClassCastException unless the host activity implements SettingListener.
        mListener = (SettingListener) mContext;
    }

    @Override
    public final void onCreate(Bundle sSavedInstanceState) {
        super.onCreate(sSavedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater sInflater, ViewGroup sContainer,
            Bundle sSavedInstanceState) {
        View mMainLayoutView = sInflater.inflate(R.layout.settings_faq_two_fragment, sContainer,
                false);

        /* title */
        mTitleLayout = (RelativeLayout) mMainLayoutView
                .findViewById(R.id.id_setting_faq_two_title_layout);
        LayoutParams sTitleParams = mTitleLayout.getLayoutParams();
        // On a 1920-pixel-high display: 1920 / 13 = 147 pixels, with the fraction dropped.
        sTitleParams.height = mScreenHeight / 13;
        mTitleLayout.setLayoutParams(sTitleParams);

        /* back button */
        mBackButton = (Button) mMainLayoutView.findViewById(R.id.id_setting_faq_two_back_btn);
        LayoutParams sBackButtonParams = mBackButton.getLayoutParams();
        // For a 1920-pixel screen this gives a 137 by 80 pixel button, both taken from the height.
        sBackButtonParams.width = mScreenHeight / 14;
        sBackButtonParams.height = mScreenHeight / 24;
        mBackButton.setLayoutParams(sBackButtonParams);
        mBackButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View sView) {
                // Skips the callback if no listener has been attached yet.
                if (mListener != null) {
                    // The host matches this exact tag; changing it here alone would leave the back
                    // button doing nothing.
                    mListener.onSettingSelected("QuestionTwoFragment", 0);
                }
            }
        });

        /* question */
        mQuestionTitle = (LinearLayout) mMainLayoutView
                .findViewById(R.id.id_setting_faq_two_question_title);
        LayoutParams sQuestionTitleParams = mQuestionTitle.getLayoutParams();
        // One eighth of the height, matching the main list's row height: 240 pixels on a
        // 1920-pixel screen.
        sQuestionTitleParams.height = mScreenHeight / 8;
        mQuestionTitle.setLayoutParams(sQuestionTitleParams);

        return mMainLayoutView;
    }
}
