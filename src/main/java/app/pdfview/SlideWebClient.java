/*
 * Keeps the slide WebView on a single page held in memory and reacts to zoom and renderer loss for
 * its SlideNavigator. Requests for the slide URL are answered from the navigator's current
 * htmlBytes. Inline images pass through, and everything else gets 403. A zoom change is stored on
 * the navigator in density-independent terms.
 */
package app.pdfview;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import kr.co.dorlavo.munseo.R;

/*
 * 보안 및 격리 규칙:
 * 1. 가상 경로 https://appassets.androidplatform.net/pptx-slide/current.html 을 제외한 모든 URL 요청 거부 (403 Forbidden)
 * 2. 디스크나 네트워크 상의 임의 파일 접근을 완전 차단하고 메모리 바이트 스트림(htmlBytes)만 제공
 */
public final class SlideWebClient extends WebViewClient {
    public final SlideNavigator pageView;
    public final Context context;
    public final ViewerActionTask onRecover;

    public SlideWebClient(SlideNavigator pageView, Context context, ViewerActionTask onRecover) {
        this.pageView = pageView;
        this.context = context;
        this.onRecover = onRecover;
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("data".equals(uri.getScheme()) && uri.toString().startsWith("data:image/")) return null; // 내부 임베디드 data:image/ 리소스는 통과
        if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost()) && "/pptx-slide/current.html".equals(uri.getPath())) {
            byte[] bytes = pageView.htmlBytes;
            // If no slide HTML has been set yet, the slide URL is refused with 403 as well.
            if (bytes != null) {
                return LocalWebView.streamResponse("text/html", new ByteArrayInputStream(bytes));
            }
        }
        return LocalWebView.forbiddenResponse();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returns false only for the slide URL, which lets that load go ahead; every other
        // navigation is cancelled.
        return !"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost()) || !"/pptx-slide/current.html".equals(uri.getPath());
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Dividing by density turns WebView's scale into a zoom factor, so at density 2 a scale of
        // 3 stores 1.5.
        pageView.zoomScale = newScale / pageView.getResources().getDisplayMetrics().density;
    }

    // 렌더 프로세스가 사라지면 WebView를 안내 문구로 바꾸고 로더를 멈춘다.
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The WebView is detached and then destroyed. The message is added at index 0 with the
        // same weight, so it takes the WebView's place above the nav bar.
        pageView.removeView(pageView.webView);
        pageView.webView.destroy();
        TextView message = new TextView(context);
        message.setText(DocumentUtils.getLocalizedString(pageView.getContext(), R.string.preview_unavailable));
        message.setGravity(Gravity.CENTER);
        pageView.addView(message, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // With closed set, showPage ignores later requests. shutdownNow interrupts a running
        // render and drops any queued ones.
        pageView.closed = true;
        pageView.loader.shutdownNow();
        onRecover.run();
        // Returning true keeps the app process alive after the renderer is lost.
        return true;
    }
}
