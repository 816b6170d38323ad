/*
 * Builds the intro pages for the login screen: one IntroductionFragment for each image-and-text
 * pair read from two resource arrays. getItem creates each fragment on demand.
 * FragmentStatePagerAdapter may drop fragments that scroll away and recreate them from saved
 * state.
 */
package mobi.alleno.adapters;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import mobi.alleno.R;
import mobi.alleno.fragments.IntroductionFragment;

/**
 * PagerAdapter, страницами которого являются фрагменты
 * {@link mobi.alleno.fragments.IntroductionFragment}.
 */
public class LoginPagerAdapter extends FragmentStatePagerAdapter {

    private IntroductionFragment.IntroductionItem items[];

    /**
     * Инициализация {@link android.support.v4.view.PagerAdapter} данными о фрагментах
     * {@link mobi.alleno.fragments.IntroductionFragment}
     *
     * @param res Resources MyVk app
     * @param fm  FragmentManager
     */
    public LoginPagerAdapter(Resources res, FragmentManager fm) {
        super(fm);
        TypedArray imagesId = res.obtainTypedArray(R.array.adapter_loginpager_images);
        String[] texts = res.getStringArray(R.array.adapter_loginpager_texts);
        // Taking the shorter length pairs the entries by index and drops any extras. Example: four
        // images and three texts give three pages.
        final int itemsLength = Math.min(imagesId.length(), texts.length);
        items = new IntroductionFragment.IntroductionItem[itemsLength];
        for (int i = 0; i < itemsLength; i++) {
            // An image entry that is not a resource becomes ID 0 through the default.
            items[i] = new IntroductionFragment.IntroductionItem(imagesId.getResourceId(i, 0), texts[i]);
        }
        // The TypedArray is recycled only after every resource ID has been copied out of it.
        imagesId.recycle();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Fragment getItem(int position) {
        return IntroductionFragment.newInstance(items[position]);
    }

}
