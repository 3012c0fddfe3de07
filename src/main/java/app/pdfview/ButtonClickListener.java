/*
 * Dialog button handler that either opens an external guide page or the system screen where this
 * app can be allowed to install packages from unknown sources. The kind chosen at construction
 * picks the target: 0 opens the guide, and any other value opens the settings screen. A failure to
 * start either screen is caught and shown through the activity's error dialog, so a click never
 * crashes.
 */
package app.pdfview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            // Kind 0 sends a plain VIEW intent with startActivity; if no app can handle it, the
            // exception lands in the catch below.
            case 0:
                {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("https://docs-viewer.example/guide/index.html")));
                    } catch (Exception e) {
                        activity.showError(DocumentUtils.getLocalizedString(activity, R.string.guide_open_error), e);
                    }
                    return;
                }
            default:
                {
                    try {
                        // The "package:" data URI scopes the settings screen to this app; UiTask's
                        // update step uses kind 1 for this.
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + activity.getPackageName()));
                        // Goes through the activity's permissionLauncher instead of startActivity.
                        activity.permissionLauncher.launch(intent);
                    } catch (Exception e) {
                        activity.showError(DocumentUtils.getLocalizedString(activity, R.string.settings_open_error), e);
                    }
                    return;
                }
        }
    }
}
