/*
 * Shows a page of the mobile VK site inside an in-app WebView and sends one screen-view hit to the
 * analytics tracker. The page is the URL passed under KEY_URL, or the site root when no URL is
 * given. A banner ad is requested only if the user has not opened an ad within the expiry period.
 * showAd reads the last opening time from the default shared preferences, and the listener writes
 * that time and hides the banner when an ad is opened. The ad view follows the activity's resume,
 * pause and destroy calls. The back key steps through the WebView history before it closes the
 * activity.
 */
package mobi.alleno;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.alleno.components.MyVkSettings;

public class VKWebsiteActivity extends ActionBarActivity {

    /**
     * Bundle ключ для передачи URL
     */
    public static final String KEY_URL = "mobi.alleno.VKWebsiteActivity_key.url";

    /**
     * Адрес мобильной версии сайта ВК
     */
    public static final String VK_DOMAIN = "http://m.vk.com/";

    /**
     * Assigned in onCreate before showAd runs; both showAd and the onAdOpened listener read it, so
     * it must be set before any ad request.
     */
    private SharedPreferences prefs;

    private WebView webView;
    private AdView ad;

    /**
     * Shared by the banner for its whole life; it reacts only to a finished load and to an ad
     * being opened.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            //если реклама скрыта - отобразить
            if (ad != null) {
                if (ad.getVisibility() == View.GONE) {
                    ad.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAdOpened() {
            //запись времени открытия рекламы
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // This timestamp starts the cooldown that showAd checks on the next onCreate, so no
            // new banner is requested until the period has passed.
            prefsEditor.putLong(MyVkSettings.PREFERENCE_LAST_BANNER_AD_TIME, System.currentTimeMillis());
            prefsEditor.commit();
            //скрытие рекламы
            ad.setVisibility(View.GONE);
        }

    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vkwebsite);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Toolbar appBar = (Toolbar) findViewById(R.id.activity_vkwebsite_appbar);
        setSupportActionBar(appBar);

        webView = (WebView) findViewById(R.id.activity_vkwebsite_webview);
        // Setting any WebViewClient keeps link clicks inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra(KEY_URL);
        // Example: a launch with no extra loads VK_DOMAIN, while one built with getUrlForId opens
        // that user's page.
        webView.loadUrl(url == null ? VK_DOMAIN : url);

        Tracker tracker = ((MyVkApplication) getApplication()).getTracker();
        tracker.setScreenName("VK Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The listener is attached before showAd so that even a load that finishes quickly reaches
        // onAdLoaded.
        ad = (AdView) findViewById(R.id.activity_vkwebsite_ad);
        ad.setAdListener(adListener);
        showAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ad != null) {
            ad.resume();
        }
    }

    @Override
    protected void onPause() {
        if (ad != null) {
            ad.pause();
        }
        // The ad is paused before the superclass call and destroyed before it in onDestroy, so the
        // banner stops working while the activity is still intact.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (ad != null) {
            ad.destroy();
        }
        super.onDestroy();
    }

    /**
     * Перехват нажатия кнопки "Назад".
     * Если возможно - прокручиваем WebView назад, в ином - закрываем активити
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_vkwebsite_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.activity_vkwebsite_actions_close) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Получение URL страницы пользователя ВК
     *
     * @param userId ID пользователя
     * @return URL страницы пользователя
     */
    public static String getUrlForId(long userId) {
        return VK_DOMAIN + "id" + userId;
    }

    /**
     * Показ рекламы 1 раз в 24 часа
     */
    private void showAd() {
        // The value defaults to 0 when no ad has ever been opened, so the comparison then rests on
        // the period alone.
        long lastBannerAdTime = prefs.getLong(MyVkSettings.PREFERENCE_LAST_BANNER_AD_TIME, 0);
        long nowTime = System.currentTimeMillis();
        //если реклама не открывалась последние 24 часа - показываем рекламу
        if (nowTime > lastBannerAdTime + MyVkSettings.BANNER_AD_EXPIRY_PERIOD) {
            // When the period has not passed, no request is made and the banner keeps whatever
            // visibility the layout gave it.
            if (ad != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.loadAd(adRequest);
            }
        }
    }

}
