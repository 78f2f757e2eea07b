package kr.co.branetor.news301;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {
    private class FileDownloadClient extends WebViewClient implements DownloadListener {
        /**
         * A file name that does not decode, a malformed %-escape or a scheme DownloadManager
         * rejects ends in the failure toast.
         */
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                //"EUC-KR" 인코딩 디코딩 한 파일 제목
                String filename = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "EUC-KR");
                //쿠키 설정
                request.addRequestHeader("cookie",CookieManager.getInstance().getCookie(url));
                //User Agent
                request.addRequestHeader("User-Agent", userAgent);
                //DownloadManager 상태창에서 표시될 설명
                request.setDescription("Downloading file");
                //다운로드 파일의 MIME 타입 설정
                request.setMimeType(mimetype);
                //URL 에 붙어 오는 파일명을 디코딩해 제목으로 사용
                request.setTitle(filename);
                //미디어 스캐너 검색 허용
                request.allowScanningByMediaScanner();
                //다운로드 진행 중 알림 표시
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                //다운로드 되면 결과를 볼수 있는 파일 위치 설정
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                //다운로드 Request 를 시스템에 전송한다.
                DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);

                // 파일 다운로드 알림
                Toast.makeText(getApplicationContext(), "파일을 다운로드합니다.", Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "'상태창' 또는 '내 파일'에서 확인할 수 있습니다.", Toast.LENGTH_LONG).show();
            } catch (UnsupportedEncodingException | IllegalArgumentException e){
                // 파일명 디코딩에 실패한 경우
                Toast.makeText(getApplicationContext(), "파일을 다운로드 할 수 없습니다.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
    protected CordovaWebViewEngine makeWebViewEngine() {
        CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this, preferences);
        SystemWebView webView = (SystemWebView) engine.getView();
        webView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) engine) {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only connection and DNS failures switch to the bundled error page; other errors
                // are passed through unchanged.
                if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    loadUrl("file:///android_asset/www/error.html");
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        return engine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 화면 꺼짐 방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();

        // Set when the app is launched to run in the background; the task is sent behind other
        // apps instead of showing.
        if(extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        makeWebViewEngine();

        super.init();

        SystemWebView view = (SystemWebView) appView.getEngine().getView();

        // 다운로드 관련 리스너
        FileDownloadClient mFileDownloadClient = new FileDownloadClient();
        view.setDownloadListener(mFileDownloadClient);

        // 안드로이드 웹페이지 설정
        view.getSettings().setTextZoom(100); //자동글자크기배율 비활성화
        view.getSettings().setSupportZoom(true);
        view.getSettings().setBuiltInZoomControls(true); // 화면 확대축소 가능
        view.getSettings().setDisplayZoomControls(false); // 기본 확대 / 축소 버튼 제거

        String redirectUrl = getIntent().getStringExtra("redirectUrl");

        // redirectUrl 값이 있는 경우 해당 페이지 불러오기
        if (redirectUrl == null || !isNavigationAllowed(redirectUrl)) {
            this.loadUrl(launchUrl);
        } else {
            this.loadUrl(redirectUrl);
        }
    }

    // 어플리케이션 구동 중 위젯 타이틀 클릭 시 해당 페이지 띄우기
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String redirectUrl = intent.getStringExtra("redirectUrl");

        // With no valid redirectUrl the current page stays as it is.
        if (redirectUrl != null && isNavigationAllowed(redirectUrl)) {
            this.loadUrl(redirectUrl);
        }
    }

    // config.xml 의 allow-navigation 설정에 따라 불러올 수 있는 페이지인지 확인
    private boolean isNavigationAllowed(String url) {
        // False when the web view or plugin manager is not ready yet, and when
        // shouldAllowNavigation returns null.
        return appView != null && appView.getPluginManager() != null
                && Boolean.TRUE.equals(appView.getPluginManager().shouldAllowNavigation(url));
    }
}
