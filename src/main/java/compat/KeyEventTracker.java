package compat;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** The per-window state of unhandled key dispatch before API 28, kept as a view tag. */
public final class KeyEventTracker {
    public WeakHashMap<View, Boolean> watchedViews;
    public SparseArray<WeakReference<View>> receivers;
    public WeakReference<KeyEvent> lastEvent;
}
