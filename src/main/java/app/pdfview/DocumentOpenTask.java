/*
 * Opens a picked document in three steps: copy the URI into the cache, resolve its format from the
 * name and MIME type, then build what the viewer needs. Images and PSD become a Drawable, PDF and
 * PDF-based AI files a PdfPageAdapter, and every other format a parsed DocumentModel. Each result
 * is posted with runOnUiThread together with the dialog and request id. Any Throwable deletes the
 * cached copy and posts the error through DelayedTask instead.
 */
package app.pdfview;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

import app.document.DocumentModel;
import app.document2.DocumentHelper;
import app.psd.BinaryPsdUtils;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class DocumentOpenTask implements Runnable {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final int requestId;
    public final Uri uri;
    public final String fileName;

    public DocumentOpenTask(MainActivity activity, Uri uri, String fileName, AlertDialog dialog, int requestId) { this.activity = activity; this.uri = uri; this.fileName = fileName; this.dialog = dialog; this.requestId = requestId; }

    @Override
    public final void run() {
        Uri uri = this.uri;String fileName = this.fileName;AlertDialog dialog = this.dialog;int id = this.requestId;
        // cache stays null if copyToCache itself throws, which the catch block checks before
        // deleting.
        MainActivity activity = this.activity;File cache = null; try { cache=activity.copyToCache(uri,fileName); String ext=DocumentUtils.resolveFileType(fileName,activity.getContentResolver().getType(uri)); Log.i("MunseoCache","Document copied: format="+ext+", bytes="+cache.length());
                boolean image = switch(ext){case "png","jpg","jpeg","bmp","webp","gif","heic","heif","avif"->true; default->false;};
                // PSD pixels are wrapped in an ARGB_8888 bitmap of the decoded width and height;
                // other image types go through decodeImageDrawable. Both paths return early.
                if(image||"psd".equals(ext)){ Drawable drawable; if("psd".equals(ext)){ PsdImage psd=BinaryPsdUtils.readPsdImage(cache); drawable=new BitmapDrawable(activity.getResources(),Bitmap.createBitmap(psd.pixels(),psd.width(),psd.height(),Bitmap.Config.ARGB_8888)); } else drawable=activity.decodeImageDrawable(cache); activity.runOnUiThread(new ImageLoadedCallback(activity,dialog,id,cache,fileName,drawable,ext)); return; }
                // adapter is assigned only on the PDF path and the AI signature path. In the AI
                // test, read() returns -1 at end of file, so a file shorter than five bytes is
                // rejected.
                PdfPageAdapter adapter;
                if("pdf".equals(ext)) adapter=new PdfPageAdapter(cache);
                // an AI file is shown as PDF only when it starts with the "%PDF-" signature
                else if("ai".equals(ext)){ boolean pdf; try(InputStream input=new FileInputStream(cache)){ pdf=input.read()=='%'&&input.read()=='P'&&input.read()=='D'&&input.read()=='F'&&input.read()=='-'; } if(pdf) adapter=new PdfPageAdapter(cache); else throw new IllegalArgumentException(DocumentUtils.getLocalizedString(activity, R.string.ai_unsupported)); }
                else { Log.i("MunseoCache","Document parser started: "+ext); DocumentModel document=DocumentHelper.openDocument(cache,fileName,ext); Log.i("MunseoCache","Document parser finished: "+ext+", blocks="+Collections.unmodifiableList(document.cells).size()); activity.runOnUiThread(new DocumentTask(activity,dialog,id,document,cache,fileName)); return; }
                // Reached only for PDF and accepted AI files; every other branch has already
                // returned or thrown.
                activity.runOnUiThread(new DocumentTask(activity,dialog,id,adapter,cache,fileName));
            } catch(Throwable error){ Log.e("MunseoCache","Document open failed",error); if(cache!=null) cache.delete(); activity.runOnUiThread(new DelayedTask(activity,dialog,id,error)); }
    }

}
