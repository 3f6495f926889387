/*
 * Stand-in for the APM agent's click tracing (no registry serves the agent): the hooks around a
 * click record nothing here.
 */
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSActionInstrumentation {

    public static void onClickEventEnter(View view, Object listener) {
    }

    public static void onClickEventExit() {
    }
}
