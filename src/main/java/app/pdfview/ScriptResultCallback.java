/*
 * Receives the value of a WebView script call and routes it by kind. Kind 0 parses a readiness
 * message for a print job; any other kind passes the raw string to MainActivity's page-info
 * handler. In the readiness case, an error reply fails the job and a true reply with a valid page
 * size starts printing. Any other reply schedules another poll after 250 ms.
 */
package app.pdfview;

import android.app.Activity;
import android.webkit.ValueCallback;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * WebView 스크립트 실행 결과를 받아 인쇄 작업 상태를 갱신하거나 MainActivity에 전달한다.
 */
public final class ScriptResultCallback implements ValueCallback {
    public final int kind;
    public final Object target;

    public ScriptResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceiveValue(Object result) {
        switch (kind) {
            case 0:
                receiveMessage((String) result, (PrintJob) target);
                break;

            default:
                MainActivity.setPageInfoFromJson((MainActivity) target, (String) result);
                break;
        }
    }

    private static void receiveMessage(String result, PrintJob job) {
        Activity activity = job.activity;

        // Replies that arrive after the job has ended or started printing are dropped, so a slow
        // poll cannot fail or restart it.
        if (job.finished || job.printing) {
            return;
        }

        try {
            // The script value arrives as JSON, here a quoted string. Wrapping it as a one-element
            // array lets JSONArray unquote it, and the inner text is then parsed again as the
            // message array.
            JSONArray array = new JSONArray('[' + result + ']');
            JSONArray message = new JSONArray(array.getString(0));

            if ("error".equals(message.getString(0))) {
                String text = message.getString(3);
                int len = text.length(), i = 0;
                String error;

                // 오류 문구가 공백뿐이면 기본 문구를 사용
                while (true) {
                    if (i >= len) {
                        error = DocumentUtils.getLocalizedString(activity, R.string.document_render_failed);

                        break;
                    }

                    // The loop steps by code point, so a surrogate pair counts as one character.
                    // The first non-whitespace character means the script's own message is kept.
                    int codePoint = text.codePointAt(i);

                    if (!Character.isWhitespace(codePoint)) {
                        error = message.getString(3);

                        break;
                    }

                    i += Character.charCount(codePoint);
                }

                job.fail(error);

                return;
            }

            if ("true".equals(message.getString(0))) {
                double width = parse(message, 1), height = parse(message, 2);

                // The negated comparisons also reject NaN. Both sizes must lie in 96..9600, so 800
                // by 1100 passes and 50 by 1100 throws into the catch below.
                if (!(width >= 96) || !(height >= 96) || !(width <= 9600) || !(height <= 9600)) {
                    throw new IllegalArgumentException(DocumentUtils.getLocalizedString(activity, R.string.preview_page_size_invalid));
                }

                job.startPrint(width, height);

                return;
            }

            // A reply that is neither error nor true means the page is not ready yet, and polling
            // resumes through WebViewTimeoutTask kind 0.
            job.handler.postDelayed(new WebViewTimeoutTask(job, 0), 250);
        } catch (Exception exception) {
            // JSON errors, number-format errors and the size check all end here, with the
            // exception's message appended to the localized prefix.
            job.fail(DocumentUtils.getLocalizedString(activity, R.string.preview_data_invalid) + exception.getMessage());
        }
    }

    private static double parse(JSONArray array, int index) throws JSONException {
        return Double.parseDouble(array.getString(index));
    }
}
