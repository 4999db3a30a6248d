/*
 * Bottom-anchored dialog that inflates the about layout and closes when its OK button is tapped or
 * the user touches outside it.
 */
package com.renvetro.mirroringOBkwd.settings.about;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

import com.renvetro.mirroringOBkwd.R;

public final class AboutDialog extends Dialog {
    private Button mButton;

    public AboutDialog(Context sContext) {

        super(sContext, R.style.dialog_full);
    }

    @Override
    protected final void onCreate(Bundle sSavedInstanceState) {
        super.onCreate(sSavedInstanceState);

        Window sDialogWindow = getWindow();
        sDialogWindow.setGravity(Gravity.BOTTOM);
        // The animation style sets how the window enters and leaves.
        sDialogWindow.setWindowAnimations(R.style.DialogBottomAnimation);

        setContentView(R.layout.dialog_layout);

        mButton = (Button) findViewById(R.id.id_about_dialog_ok_btn);

        mButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only closes the dialog; nothing else happens on OK.
                dismiss();
            }

        });
        // Full width with content height, so together with bottom gravity the dialog sits as a
        // strip along the lower edge.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
    }
}
