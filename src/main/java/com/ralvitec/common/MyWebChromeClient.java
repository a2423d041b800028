package com.ralvitec.common;

import android.webkit.WebChromeClient;

/**
 * WebChromeClient of the answer preview WebView that HomeworkItemCorrectDoActivity.showSeeQuestionAnswer
 * builds in a dialog (set before loadUrl). The app calls nothing on it but the no-arg constructor,
 * so it keeps every WebChromeClient default.
 */
public class MyWebChromeClient extends WebChromeClient {
    public MyWebChromeClient() {
        super();
    }
}
