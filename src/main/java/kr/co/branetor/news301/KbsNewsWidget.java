/*
 * Home-screen widget that shows the first two news items from a JSON feed, each with title,
 * service time and image, and opens the main activity on the matching story when a title is
 * tapped. onUpdate only wires the click targets, while every broadcast reaching onReceive,
 * including the refresh button's own, starts a getNewsData task. That task downloads the feed and
 * two images off the main thread into the newsList and newsImgList fields. onPostExecute then
 * fills the RemoteViews that onReceive created, using the context onReceive stored. The same three
 * request codes are used in onUpdate and onPostExecute, so both address the same PendingIntents.
 */
package kr.co.branetor.news301;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KbsNewsWidget extends AppWidgetProvider {

    /**
     * Action carried by the refresh button's broadcast; onReceive compares the incoming action
     * with it.
     */
    private final String REFRESH_BTN = "refresh"; //갱신버튼
    /**
     * Set together with newsImgList, and only after the feed parsed and both images were fetched,
     * so when non-null it holds at least two entries.
     */
    private JSONArray newsList; //뉴스목록
    /**
     * Holds exactly two bitmaps when set, either of which can be null if its download failed.
     */
    private List<Bitmap> newsImgList; //뉴스 이미지 목록
    /**
     * Stored by onReceive so the task's onPostExecute can reach AppWidgetManager; remoteViews is
     * likewise replaced in onReceive and filled later by onPostExecute.
     */
    private Context mContext;
    private RemoteViews remoteViews;
    /**
     * Prefix for both the image paths and the story links in the feed, which are given relative to
     * it.
     */
    private static final String IMG_URL = "https://news.branetor.co.kr"; //뉴스 이미지 기본 URL

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.kbs_news_widget);
        // Same code as the refresh intent built in onPostExecute, so both refer to one broadcast
        // PendingIntent.
        int requestCode1 = 770000;

        //갱신버튼 클릭 시 인텐트 발생 설정
        Intent intent = new Intent(context, KbsNewsWidget.class);
        intent.setAction(REFRESH_BTN);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode1, intent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.refresh, pIntent);

        //타이틀 텍스트1 클릭 시 인텐트 생성 및 메인 Activity 재시작
        Intent nintent = new Intent(Intent.ACTION_MAIN);
        nintent.addCategory(Intent.CATEGORY_LAUNCHER);
        nintent.setComponent(new ComponentName(context, MainActivity.class));

        int requestCode2 = 770001;

        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with this code is returned
        // unchanged, so a redirectUrl stored by an earlier refresh stays on the title.
        PendingIntent nPIntent = PendingIntent.getActivity(context, requestCode2, nintent, PendingIntent.FLAG_IMMUTABLE);

        //타이틀 텍스트2 클릭 시 인텐트 생성 및 메인 Activity 재시작
        Intent nintent2 = new Intent(Intent.ACTION_MAIN);
        nintent2.addCategory(Intent.CATEGORY_LAUNCHER);
        nintent2.setComponent(new ComponentName(context, MainActivity.class));

        // A distinct code is needed because extras alone do not make two PendingIntents differ;
        // with 770001 both titles would share one intent.
        int requestCode3 = 770002;

        PendingIntent nPIntent2 = PendingIntent.getActivity(context, requestCode3, nintent2, PendingIntent.FLAG_IMMUTABLE);

        //타이틀 클릭 이벤트
        remoteViews.setOnClickPendingIntent(R.id.titleLayout, nPIntent);
        remoteViews.setOnClickPendingIntent(R.id.titleLayout2, nPIntent2);

        //위젯 업데이트
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        mContext = context;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.kbs_news_widget);

        //갱신버튼 클릭 이벤트
        if (action.equals(REFRESH_BTN)) {

            //뉴스 데이터 새로고침
            new getNewsData().execute();
        } else {
            //그 외 이벤트 수신 시에도 뉴스 데이터 새로고침
            new getNewsData().execute();
        }
    }

    //bitmap 이미지 가져오기
    private Bitmap getBitmap(String url) {
        // Stays null if connecting or decoding fails; the caller stores whatever comes back.
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL imgUrl = new URL(url);
            conn = (HttpURLConnection) imgUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();

            // decodeStream returns null for data it cannot decode; the width check then throws,
            // the catch runs and null is returned.
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);

            //용량 다운사이징 640x360
            // Any image wider than 640 is forced to exactly 640x360 regardless of its ratio, e.g.
            // 1280x720 and 800x800 both become 640x360; narrower images are kept as decoded.
            if(bitmap.getWidth() > 640) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 640, 360, true);
            }

        } catch (Exception e) {
            // e.getMessage() can be null; any throwable raised while logging is swallowed so the
            // method still returns.
            try {
                Log.d("error", e.getMessage());
            } catch (Throwable logError) {
                //로그 출력 실패는 무시
            }
        } catch (Throwable t) {
            //그 외 오류는 무시하고 현재 이미지 반환
        } finally {
            // Runs on every path, so the connection is released even after a decode or scaling
            // failure.
            if (conn != null) conn.disconnect();
        }
        return bitmap;
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    //news 데이터 갱신
    public class getNewsData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // A non-200 response leaves this empty, which new JSONArray rejects, sending control
            // to the catch with the fields unchanged.
            String result = "";
            try {
                //HTTP Connection
                URL url = new URL("https://news.branetor.co.kr/expose/904.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn != null) {
                    try {
                        // The 10-second limit applies to connecting.
                        conn.setConnectTimeout(10000);
                        conn.setRequestMethod("GET");
                        int resCode = conn.getResponseCode();
                        if (resCode == HttpURLConnection.HTTP_OK) {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    // Lines are joined without separators, which does not change
                                    // how the JSON parses.
                                    result += line;
                                }
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                }

                // Parsing happens before any field is assigned, so a failure anywhere before the
                // assignments below keeps the previous values.
                JSONArray data = new JSONArray(result);
                List<Bitmap> imgList = new ArrayList<Bitmap>();

                imgList.add(getBitmap(IMG_URL + data.getJSONObject(0).getString("imgUrl")));
                imgList.add(getBitmap(IMG_URL + data.getJSONObject(1).getString("imgUrl")));

                //필드에 저장
                newsList = data;
                newsImgList = imgList;

            } catch (Exception e) {
                Log.e("error", e.getMessage(), e);
            }

            // The value is ignored; onPostExecute reads the fields instead.
            return "";
        }

        @Override
        protected void onPostExecute(String postResult) {
            super.onPostExecute(postResult);

            try {
                // If doInBackground stored nothing, newsList is null here and the catch below logs
                // it, leaving the widget as drawn. A non-null list always has at least two
                // entries, because it is stored only after entries 0 and 1 were read.
                if (newsList.length() > 0) {
                    AppWidgetManager appWidgetManager  = AppWidgetManager.getInstance(mContext);
                    ComponentName thisWidget = new ComponentName(mContext , KbsNewsWidget.class);

                    remoteViews.setTextViewText(R.id.mobileTitle ,"");
                    remoteViews.setTextViewText(R.id.mobileTitle2, "");
                    remoteViews.setTextViewText(R.id.serviceTime, "");
                    remoteViews.setTextViewText(R.id.serviceTime2, "");
                    remoteViews.setImageViewBitmap(R.id.imgUrl, null);
                    remoteViews.setImageViewBitmap(R.id.imgUrl2, null);
                    // Pushes the blank state first, so the widget shows empty slots until the
                    // second updateAppWidget call.
                    appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                    remoteViews.setTextViewText(R.id.mobileTitle , newsList.getJSONObject(0).getString("mobileTitle"));
                    remoteViews.setTextViewText(R.id.mobileTitle2, newsList.getJSONObject(1).getString("mobileTitle"));
                    remoteViews.setTextViewText(R.id.serviceTime, newsList.getJSONObject(0).getString("serviceTime"));
                    remoteViews.setTextViewText(R.id.serviceTime2, newsList.getJSONObject(1).getString("serviceTime"));
                    // A null entry from a failed download leaves that image slot empty.
                    remoteViews.setImageViewBitmap(R.id.imgUrl, newsImgList.get(0));
                    remoteViews.setImageViewBitmap(R.id.imgUrl2, newsImgList.get(1));

                    //갱신버튼 클릭 이벤트 설정
                    Intent intent = new Intent(mContext, KbsNewsWidget.class);
                    intent.setAction(REFRESH_BTN);

                    // Matches the refresh code in onUpdate, so this resolves to the same
                    // PendingIntent.
                    int requestCode = 770000;

                    PendingIntent pIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                    remoteViews.setOnClickPendingIntent(R.id.refresh, pIntent);


                    //타이틀 텍스트 클릭 시 인텐트 생성 및 메인 Activity 재시작
                    Intent nintent = new Intent(Intent.ACTION_MAIN);
                    nintent.addCategory(Intent.CATEGORY_LAUNCHER);
                    nintent.setComponent(new ComponentName(mContext, MainActivity.class));

                    //불러올 뉴스 링크 설정
                    nintent.putExtra("redirectUrl", IMG_URL + newsList.getJSONObject(0).getString("url"));

                    int requestCode2 = 770001;

                    // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with
                    // this code, so the title opens the newest story rather than one stored
                    // earlier.
                    PendingIntent nPIntent = PendingIntent.getActivity(mContext, requestCode2, nintent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

                    //타이틀 텍스트 클릭 시 인텐트 생성 및 메인 Activity 재시작
                    Intent nintent2 = new Intent(Intent.ACTION_MAIN);
                    nintent2.addCategory(Intent.CATEGORY_LAUNCHER);
                    nintent2.setComponent(new ComponentName(mContext, MainActivity.class));

                    //불러올 뉴스 링크 설정
                    nintent2.putExtra("redirectUrl", IMG_URL + newsList.getJSONObject(1).getString("url"));

                    int requestCode3 = 770002;

                    PendingIntent nPIntent2 = PendingIntent.getActivity(mContext, requestCode3, nintent2, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

                    //타이틀 클릭 이벤트
                    remoteViews.setOnClickPendingIntent(R.id.titleLayout, nPIntent);
                    remoteViews.setOnClickPendingIntent(R.id.titleLayout2, nPIntent2);

                    //위젯 업데이트
                    appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                }
            } catch (Exception e) {
                Log.d("error", e.getMessage());
            }
        }
    }
}
