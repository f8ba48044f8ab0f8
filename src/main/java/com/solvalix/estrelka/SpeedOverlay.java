package com.solvalix.estrelka;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solvalix.util.AppLog;
import com.solvalix.util.PermissionUtils;

/**
 * The alert window over other apps. GPSService creates it in onCreate and it listens to the
 * service: when an alert comes, an AlertWindow of the alert type's window type (1..6, 0 = none)
 * is put on the window manager at the position saved by the window designer, each fix updates
 * it, and it is removed when the alert ends.
 */
class SpeedOverlay implements GPSService.StateListener {

    GPSService service;
    WindowManager windowManager;
    AlertWindow window;
    FrameLayout host;
    int orientation;

    SpeedOverlay(GPSService service) {
        this.service = service;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        service.addListener(this);
    }

    void release() {
        hide();
        window = null;
    }

    private void show() {
        if (host != null || window == null || window.getView() == null || windowManager == null) return;
        host = new FrameLayout(service);
        host.addView(window.getView());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                window.getOtherSize(), window.getSize(),
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The designer saves the position inside its own screen area; KH scales its height to the
        // whole screen.
        params.x = window.posLeft;
        params.y = (int) (window.posTop * window.scaleKh);
        try {
            windowManager.addView(host, params);
        } catch (Exception e) {
            AppLog.logException(e);
            host.removeAllViews();
            host = null;
        }
    }

    private void hide() {
        if (host == null) return;
        try {
            windowManager.removeView(host);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        host.removeAllViews();
        host = null;
    }

    @Override
    public void onFix(GpsData alert, int avgSpeed, int dist1, int type1, int dist2, int type2, int dist3, int type3) {
        if (alert == null || alert.settings == null) return;
        int mode = alert.settings.windowType;
        if (mode < 1 || !PermissionUtils.canDrawOverlays(service)) {
            hide();
            return;
        }
        int o = service.getResources().getConfiguration().orientation;
        if (window == null || window.mode != mode || orientation != o) {
            hide();
            window = new AlertWindow(service, mode);
            orientation = o;
        }
        window.updateAlerts(alert, avgSpeed, dist1, type1, dist2, type2, dist3, type3);
        show();
    }

    @Override
    public void onStop() {
        hide();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStateChanged(int state) {
        if (state < 2) hide();
    }

    @Override
    public void onPosition(double lat, double lon, int speed, float accuracy, boolean fix) {
    }

    @Override
    public void onScreenChanged(int newScreenState) {
    }

    @Override
    public boolean isActive() {
        return host != null;
    }
}
