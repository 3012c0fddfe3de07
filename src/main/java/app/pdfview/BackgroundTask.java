/*
 * Runs one of four small jobs picked by kind, with owner, index and payload read differently for
 * each: refreshing the page list, storing a chosen UI language, loading slide HTML into a web
 * view, or reporting a failed intent-sender launch to an activity-result registry.
 */
package app.pdfview;

import android.content.Intent;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import kr.co.dorlavo.munseo.MainActivity;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;
    public final Object payload;

    public BackgroundTask(Object owner, int index, java.io.Serializable payload, int mode) {
        this.kind = mode;
        this.owner = owner; this.index = index; this.payload = payload;
    }

    public BackgroundTask(MainActivity activity, Object payload, int index, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.payload = payload; this.index = index;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity outer = (MainActivity) this.owner; ListView list = outer.pageList, activeList = (ListView) this.payload;
                // The refresh happens only if payload is still the activity's page list, compared
                // by identity, so a task queued for a replaced list does nothing.
                if (list == activeList && outer.pageAdapter != null) { outer.pageAdapter.notifyDataSetChanged(); activeList.setSelection(this.index); }
                return;
            }
            case 1: {
                boolean saved = false; MainActivity activity = (MainActivity) this.owner; String[] codes = (String[]) this.payload; int selected = this.index;
                // A code outside the five maps to "ko" and then fails the equals test, so "fr" or
                // null writes nothing and saved stays false. The static language changes only
                // after commit() succeeds.
                String language = codes[selected]; synchronized(DocumentUtils.class) { String next = switch(language!=null?language:""){case "ko","en","ja","zh-Hans","es"->language; default->"ko";}; if(next.equals(language)){ saved=activity.getSharedPreferences("munseo_ui",android.content.Context.MODE_PRIVATE).edit().putString("language",next).commit(); if(saved) DocumentUtils.language=next; } }
                activity.runOnUiThread(new ViewerUpdateTask(activity, saved, 2));
                return;
            }
            case 2: {
                SlideNavigator navigator = (SlideNavigator) this.owner; int generation = this.index;
                String html = (String) this.payload;
                // Results whose generation no longer matches loadGeneration are dropped, and so is
                // anything that arrives after close.
                if(!navigator.closed&&navigator.loadGeneration==generation){ navigator.htmlBytes=html.getBytes(StandardCharsets.UTF_8); navigator.webView.loadUrl("https://appassets.androidplatform.net/pptx-slide/current.html?revision="+generation); }
                return;
            }
            case 3: { androidx.activity.result.ActivityResultRegistry registry = ((androidx.activity.result.ActivityResultRegistry)this.owner); android.content.IntentSender.SendIntentException exception = (android.content.IntentSender.SendIntentException)this.payload;
                // Delivers the exception as a cancelled result (code 0) for request code index.
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception); registry.dispatchResult(this.index, 0, intent);
                return;
            }
        }
    }

}
