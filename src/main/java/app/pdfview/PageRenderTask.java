/*
 * Renders one PDF page into a white ARGB_8888 bitmap on a background thread. It caches the bitmap
 * and posts a PageImageUpdater to the row. On failure it posts UiTask 4 instead. The finally block
 * always removes the key from pendingKeys so the page can be requested again.
 */
package app.pdfview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;

public final class PageRenderTask implements Runnable { public final PdfPageAdapter owner; public final float scale; public final int pageIndex,maxWidth; public final String cacheKey; public final PageHolder holder;
        /**
         * The closed and zoom checks are repeated inside renderLock because PdfRenderer allows
         * only one open page at a time. The width is maxWidth times scale, at least 360. If the
         * pixel count exceeds cacheBudget, both sides shrink by the square root of the ratio.
         * Example: 1500×2121 is about 3.18M pixels; with a budget of 2M the ratio is about 0.793,
         * giving 1189×1681.
         */
        public PageRenderTask(PdfPageAdapter owner,float scale,int pageIndex,int maxWidth,String cacheKey,PageHolder holder){this.owner=owner;this.scale=scale;this.pageIndex=pageIndex;this.maxWidth=maxWidth;this.cacheKey=cacheKey;this.holder=holder;} public void run(){ try{if(owner.closed||scale!=owner.zoom)return; Bitmap bitmap; synchronized(owner.renderLock){if(owner.closed||scale!=owner.zoom)return; PdfRenderer.Page page=owner.renderer.openPage(pageIndex); try{owner.pageAspectRatios.put(pageIndex,page.getHeight()/(float)Math.max(1,page.getWidth())); int targetWidth=Math.max(360,Math.round(maxWidth*scale)); int targetHeight=Math.max(1,Math.round(targetWidth*(page.getHeight()/(float)Math.max(1,page.getWidth())))); double pixels=(double)targetWidth*targetHeight; if(pixels>owner.cacheBudget){double ratio=Math.sqrt(owner.cacheBudget/pixels); targetWidth=Math.max(1,(int)(targetWidth*ratio)); targetHeight=Math.max(1,(int)(targetHeight*ratio));} bitmap=Bitmap.createBitmap(targetWidth,targetHeight,Bitmap.Config.ARGB_8888);bitmap.eraseColor(Color.WHITE);page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);} finally{page.close();}} /* only keep the bitmap if the zoom has not changed while rendering */ if(!owner.closed&&cacheKey.endsWith("@"+owner.zoom)){owner.bitmapCache.put(cacheKey,bitmap);holder.root.post(new PageImageUpdater(owner,holder,cacheKey,maxWidth,pageIndex,bitmap));}}catch(Exception | OutOfMemoryError e){holder.root.post(new UiTask(4,cacheKey,holder));}finally{owner.pendingKeys.remove(cacheKey);} } }
