/*
 * Checks the page viewer: launch builds the activity with a URL extra under the same key other
 * screens use, and the test checks that the WebView loaded it. Back goes back in the page history
 * while there is one and closes the activity once there is none; the close menu item closes a
 * second instance.
 */
package mobi.alleno;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the page in a WebView, back and close. (The banner ad stand-in never loads, so its
 * once-a-day rule has no outcome to check.)
 */
@RunWith(RobolectricTestRunner.class)
public class VKWebsiteActivityTest {

    @Test
    public void loadsPageGoesBackAndCloses() {
        VKWebsiteActivity activity = launch();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.activity_vkwebsite_webview));
        assertEquals("http://m.vk.com/id2", webView.getLastLoadedUrl());

        // The shadow's flag fakes a page history, so back has somewhere to go.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1: with no history back closes the activity instead of calling
        // goBack.
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        VKWebsiteActivity closed = launch();
        shadowOf(closed).clickMenuItem(R.id.activity_vkwebsite_actions_close);
        assertTrue(closed.isFinishing());
    }

    private static VKWebsiteActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VKWebsiteActivity.class)
                .putExtra("mobi.alleno.VKWebsiteActivity_key.url", "http://m.vk.com/id2");
        return Robolectric.buildActivity(VKWebsiteActivity.class, intent).setup().get();
    }
}
