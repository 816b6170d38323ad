package mobi.alleno;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import mobi.alleno.components.MyVkSettings;

/**
 * Signs in through VKSdk and closes. The new token reaches TabsActivity through the VKSdkListener
 * it registered.
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKUIHelper.onCreate(this);
        VKSdk.authorize(MyVkSettings.getScope());
        finish();
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }
}
