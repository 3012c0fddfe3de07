/*
 * A ListView adapter that shows each PDF page as a bitmap, rendered by PdfRenderer on a single
 * background thread. getView sizes a reused PageHolder row and builds a cache key from page,
 * width, height and zoom. It then either shows the cached bitmap, or clears the image, shows the
 * spinner and queues one PageRenderTask per key. pendingKeys keeps the same key from being queued
 * twice. The tasks share the renderer, cache, lock and zoom. close stops the executor, closes the
 * renderer under renderLock and empties the cache.
 */
package app.pdfview;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import kr.co.dorlavo.munseo.R;

public final class PdfPageAdapter extends BaseAdapter implements Closeable {
    public static final int initialIndex = 0;

    public final long cacheBudget;
    public final PdfRenderer renderer;
    public final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    public final BitmapCache bitmapCache;
    public final Object renderLock = new Object();
    public final ConcurrentHashMap.KeySetView<String, Boolean> pendingKeys = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap<Integer, Float> pageAspectRatios = new ConcurrentHashMap<>();

    public boolean continuous;
    public volatile float zoom = 1.0f;
    public volatile boolean closed;
    public IntConsumer pageListener = new NoOpIntConsumer();

    public PdfPageAdapter(File pdfFile) throws IOException {
        // If the renderer cannot be created, the descriptor is closed before the error is
        // rethrown, so a failed open leaves no file open.
        var descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            this.renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException error) {
            descriptor.close();
            throw error;
        }

        // cache size in KiB: an eighth of the heap, at most 64 MiB
        int kb = (int) Math.min(65536L, Runtime.getRuntime().maxMemory() / 1024L / 8L);
        // kb * 3072 / 16 equals kb * 192, clamped to between 300000 and 4000000. A 256 MiB heap
        // gives kb 32768, which is 6291456, clamped to 4000000. A 16 MiB heap gives kb 2048, which
        // is 393216.
        this.cacheBudget = Math.min(4000000L, Math.max(300000L, kb * 3072L / 16L));
        // BitmapCache gets kb, the size in KiB computed above.
        this.bitmapCache = new BitmapCache(kb);
    }

    @Override
    public void close() {
        // closed is volatile, so the executor thread sees it. shutdownNow interrupts a running
        // task. The renderer is closed only while holding renderLock, so closing waits for any
        // current holder of that lock.
        this.closed = true;
        this.renderExecutor.shutdownNow();

        synchronized (this.renderLock) {
            this.renderer.close();
        }
        this.bitmapCache.evictAll();
    }

    @Override
    public int getCount() {
        return this.renderer.getPageCount();
    }

    @Override
    public Object getItem(int index) {
        // Items and ids are just the page indexes.
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        PageHolder holder;
        if (convertView == null) {
            holder = new PageHolder(parent);
            convertView = holder.root;
            convertView.setTag(holder);
        } else {
            holder = (PageHolder) convertView.getTag();
        }

        // The page width is the list width, or the screen width before the first layout, minus 16
        // dp for the side padding, and never below 1 px. For example, 1080 px at density 2.625
        // gives 1080 - 42 = 1038.
        int width = parent.getWidth();
        if (width <= 0) width = parent.getResources().getDisplayMetrics().widthPixels;
        width = Math.max(1, width - Math.round(16 * parent.getResources()
            .getDisplayMetrics().density));
        int height = Math.max(1, parent.getHeight());

        // In continuous mode each row is exactly one viewport tall, with no padding and no label.
        // Otherwise rows wrap their content, with padding and a visible page label.
        holder.root.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, this.continuous ?
            height : AbsListView.LayoutParams.WRAP_CONTENT));
        int outerPadding = continuous ? 0 :
            Math.round(8 * parent.getResources().getDisplayMetrics().density);
        holder.root.setPadding(outerPadding, outerPadding, outerPadding,
            continuous ? 0 : outerPadding / 2);
        holder.pageLabel.setVisibility(continuous ? View.GONE : View.VISIBLE);

        // In paged mode the height is the width times the page's stored aspect ratio. The default
        // is 1.414214, about the square root of 2 as for A-series paper. Width 1038 gives 1468.
        int targetHeight = continuous ? height :
            Math.max(1, Math.round(width * pageAspectRatios.getOrDefault(index, 1.414214f)));
        ViewGroup.LayoutParams imageParams = holder.imageContainer.getLayoutParams();
        imageParams.height = targetHeight;

        String key = index + "#" + width + "h" + (continuous ? height : 0) + "@" + zoom;
        holder.pageView.continuous = continuous;
        holder.pageView.swipeListener = new SwipeTouchListener(
            new DirectionRunnable(this, 0),
            new DirectionRunnable(this, 1));
        if (!key.equals(holder.pageView.renderKey)) {
            // a new render key resets the zoom and pan state
            holder.pageView.renderKey = key;
            holder.pageView.scale = 1.0f;
            holder.pageView.offsetY = 0.0f;
            holder.pageView.offsetX = 0.0f;
            holder.pageView.invalidate();
        }
        // The row is tagged with its current key, because a reused row can show a different page
        // than the one it had when a render was queued.
        holder.root.setTag(R.id.page_key, key);
        holder.pageLabel.setText(DocumentUtils.getLocalizedString(parent.getContext(), R.string.page_number,
            index + 1, this.renderer.getPageCount()));

        var bitmap = this.bitmapCache.get(key);
        if (bitmap != null) {
            holder.progressBar.setVisibility(View.GONE);
            holder.pageView.setImageBitmap(bitmap);
            return convertView;
        }

        holder.progressBar.setVisibility(View.VISIBLE);
        holder.pageView.setImageDrawable(null);
        // zoom is volatile and is read once here, so the queued task gets a single value.
        var renderZoom = this.zoom;
        // If the key is already queued, nothing new is submitted and the row keeps showing the
        // spinner.
        if (!this.pendingKeys.add(key)) return convertView;

        this.renderExecutor.submit(new PageRenderTask(this,
            renderZoom, index, width, key, holder));
        return convertView;
    }
}
