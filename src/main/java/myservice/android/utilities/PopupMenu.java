/*
 * Builds one shared popup from the popup_menu layout and exposes its heading, four option labels
 * and three option sections as static fields, so callers can fill them in before showing it.
 * createPopupMenu must run before showMenu or closeMenu, which both use the popup it stores.
 * Calling it again replaces the popup and every field.
 */
package myservice.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import myservice.android.R;

public class PopupMenu {
    private static LayoutInflater inflater;
    private static View popupView;
    private static PopupWindow pw;
    public static TextView menuHeading;
    public static TextView menuOption1;
    public static TextView menuOption2;
    public static TextView menuOption3;
    public static TextView menuOption4;
    public static LinearLayout menuSection2;
    public static LinearLayout menuSection3;
    public static LinearLayout menuSection4;

    public static void createPopupMenu(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_menu, null, false);
        pw = new PopupWindow(activity.getApplicationContext());
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        // A touch outside the popup dismisses it and is consumed. Any other event returns false,
        // so the popup's own views still receive it.
        pw.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    return true;
                }
                return false;
            }

        });
        pw.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        pw.setOutsideTouchable(true);
        pw.setContentView(popupView);

        // These lookups search the newly inflated popupView. The static fields therefore point at
        // views of the latest popup only.
        menuHeading = (TextView) popupView.findViewById(R.id.menuHeading);
        menuOption1 = (TextView) popupView.findViewById(R.id.option1);
        menuOption2 = (TextView) popupView.findViewById(R.id.option2);
        menuOption3 = (TextView) popupView.findViewById(R.id.option3);
        menuOption4 = (TextView) popupView.findViewById(R.id.option4);
        menuSection2 = (LinearLayout) popupView.findViewById(R.id.optionLayout2);
        menuSection3 = (LinearLayout) popupView.findViewById(R.id.optionLayout3);
        menuSection4 = (LinearLayout) popupView.findViewById(R.id.optionLayout4);

    }

    /**
     * Centres the popup in the window that holds parent, with no offset. Parent supplies only that
     * window.
     */
    public static void showMenu(View parent) {
        pw.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * If createPopupMenu has not run yet, pw is null and this call throws.
     */
    public static void closeMenu() {
        pw.dismiss();
    }
}
