/*
 * Runs on the UI thread to show a finished page bitmap in its row holder. It hides the progress
 * bar and sets the image.
 */
package app.pdfview;

import android.graphics.Bitmap;
import android.view.View;

import kr.co.dorlavo.munseo.R;

public final class PageImageUpdater implements Runnable { public final PdfPageAdapter owner; public final PageHolder holder; public final String cacheKey; public final int width,pageIndex; public final Bitmap bitmap;
        /**
         * Exits if the adapter is closed or the holder's page_key tag no longer equals this key,
         * which means the row was rebound. In paged mode the container height is the width times
         * the recorded aspect ratio, or 1.414214 if none is recorded. A width of 1000 therefore
         * gives a height of 1414.
         */
        public PageImageUpdater(PdfPageAdapter owner,PageHolder holder,String cacheKey,int width,int pageIndex,Bitmap bitmap){this.owner=owner;this.holder=holder;this.cacheKey=cacheKey;this.width=width;this.pageIndex=pageIndex;this.bitmap=bitmap;} public void run(){Object tag=holder.root.getTag(R.id.page_key);if(owner.closed||!cacheKey.equals(tag))return;holder.progressBar.setVisibility(View.GONE);if(!owner.continuous)holder.imageContainer.getLayoutParams().height=Math.max(1,Math.round(width*owner.pageAspectRatios.getOrDefault(pageIndex,1.414214f)));holder.imageContainer.requestLayout();holder.pageView.setImageBitmap(bitmap);} }
