/*
 * Closes the capture screen: a click on any view this listener is set on finishes the
 * CaptureActivity given to the constructor.
 */
package me.welvelor.cos.ui;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
class CaptureActivityClickListener implements View.OnClickListener {
    final CaptureActivity captureActivity;

    CaptureActivityClickListener(CaptureActivity captureActivity) {
        this.captureActivity = captureActivity;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // The NBS enter and exit calls bracket the finish, so the exit call runs only after finish
        // returns.
        captureActivity.finish();
        NBSActionInstrumentation.onClickEventExit();
    }
}
