/*
 * Whenever a child view is added to or removed from the watched group, posts a ViewerActionTask
 * with code 25 to the content frame. The task therefore runs later on the UI thread, not during
 * the hierarchy change itself.
 */
package app.pdfview;

import android.view.View;
import android.view.ViewGroup;

import kr.co.dorlavo.munseo.MainActivity;

public final class HierarchyRefreshListener implements ViewGroup.OnHierarchyChangeListener { public final MainActivity activity; public HierarchyRefreshListener(MainActivity activity){this.activity=activity;}
 public void onChildViewAdded(View parent, View child) { activity.contentFrame.post(new ViewerActionTask(this.activity,25)); }
 public void onChildViewRemoved(View parent, View child) { activity.contentFrame.post(new ViewerActionTask(this.activity,25)); } }
