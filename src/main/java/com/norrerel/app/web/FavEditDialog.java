/*
 * A dialog for a name and an address, sized to 80% of the screen width, whose save button runs the
 * listener given to the constructor.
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

public class FavEditDialog extends Dialog {

    /**
     * Used only to read the screen size of the owning activity.
     */
    Activity context;

    private View.OnClickListener mClickListener;

    public Button btn_save;

    /**
     * Public so the caller can read the entered text. They stay null until onCreate runs, which
     * happens when the dialog is first created or shown.
     */
    public EditText text_name;
    public EditText text_address;


    /**
     * This constructor sets no listener, so the save button is given null and does nothing when
     * tapped.
     */
    public FavEditDialog(Activity context) {
        super(context);
        this.context = context;
    }

    public FavEditDialog(Activity context, int theme, View.OnClickListener clickListener) {
        super(context, theme);
        this.context = context;
        mClickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_fav_edit);

        text_name = findViewById(R.id.text_name);
        text_address = findViewById(R.id.text_address);

        Window dialogWindow = this.getWindow();
        Display d = context.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高度
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // For a screen 1080 pixels wide this gives 864.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8

        dialogWindow.setAttributes(p);

        btn_save = findViewById(R.id.btn_save);

        btn_save.setOnClickListener(mClickListener);

        setCancelable(true);
    }
}
