/*
 * Report dialog with a name field, a content field and a submit button. The click listener given
 * to the three-argument constructor is attached to the button in onCreate; the one-argument
 * constructor leaves it null, so the button does nothing. The public view fields stay null until
 * onCreate runs on first show, and callers read the entered text through them.
 */
package com.norrerel.app.web;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.norrerel.app.R;

public class ReportDialog extends Dialog {
    Activity context;
    private View.OnClickListener clickListener;
    public Button btnSubmit;
    public EditText textViewName;
    public EditText textContent;

    public ReportDialog(Activity context) {
        super(context);
        this.context = context;
    }

    public ReportDialog(Activity context, int theme, View.OnClickListener clickListener) {
        super(context, theme);
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report);
        textViewName = this.findViewById(R.id.textViewName);
        textContent = this.findViewById(R.id.textContent);
        Window dialogWindow = this.getWindow();
        // The context has to be an Activity to reach its window manager for the screen size.
        Display display = context.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layout = dialogWindow.getAttributes();
        // 对话框宽度为屏幕宽度的 80%
        layout.width = (int) (display.getWidth() * 0.8);
        // The changed width takes effect only once the attributes are written back to the window.
        dialogWindow.setAttributes(layout);
        btnSubmit = this.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(clickListener);
        this.setCancelable(true);
        // Focus is given to the content field, so typing starts there rather than in the name
        // field.
        textContent.setFocusable(true);
        textContent.requestFocus();
        textContent.setFocusableInTouchMode(true);

    }
}
