/*
 * Passes any cancel of the dialog this listener is set on to onFinish of the MainActivity given to
 * the constructor.
 */
package me.welvelor.cos.ui;

import android.content.DialogInterface;

class MainActivityCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity mainActivity;

    MainActivityCancelListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mainActivity.onFinish();
    }
}
