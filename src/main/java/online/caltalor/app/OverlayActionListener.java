/*
 * Handles taps on the floating overlay's menu buttons by action name. close stops the service,
 * hide tucks the button against the right screen edge, and agenda flags an agenda request. Every
 * other name closes the menu and brings MainActivity forward with the action as an extra.
 */
package online.caltalor.app;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import runtime.NullChecks;

public final class OverlayActionListener implements View.OnClickListener {

    public final String action;

    public final CaltalorOverlayService service;

    public final Button button;

    public OverlayActionListener(String action, CaltalorOverlayService service, Button button) {
        this.action = action;
        this.service = service;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String action = this.action;
        CaltalorOverlayService service = this.service;
        Button button = this.button;
        NullChecks.checkParameter("$action", action);
        switch (action) {
            case "close" -> {
                service.stopSelf();
                return;
            }
            case "hide" -> {
                service.menuOpen = false;
                service.hidden = true;
                WindowManager.LayoutParams layoutParams = service.position;
                if (layoutParams == null) {
                    NullChecks.throwUninitialized("position");
                    throw null;
                }
                // The button is placed dp(44) pixels from the right screen edge. On a
                // 1080-pixel-wide screen where dp(44) gives 132, x becomes 948.
                layoutParams.x = button.getResources().getDisplayMetrics().widthPixels - service.dp(44);
                service.refreshOverlay();
                return;
            }
            case "agenda" -> {
                service.agendaRequested = true;
                service.refreshOverlay();
                return;
            }
        }
        service.menuOpen = false;
        service.refreshOverlay();
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
        // reuses a running top instance, which then receives the intent through onNewIntent.
        service.startActivity(new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("caltalor-popup", true).putExtra("caltalor-action", action));
    }
}
