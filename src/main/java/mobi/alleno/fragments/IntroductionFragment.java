/*
 * Shows one introduction page made of an image resource and a text. newInstance stores the item's
 * two values in the arguments bundle. onCreate rebuilds an IntroductionItem from them, and
 * onCreateView puts them into the layout's image and text views.
 */
package mobi.alleno.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.alleno.R;

public class IntroductionFragment extends Fragment {

    /**
     * Plain holder for one page: a drawable resource id and its caption.
     */
    public static class IntroductionItem {
        public int image;
        public String text;

        public IntroductionItem(int image, String text) {
            this.image = image;
            this.text = text;
        }
    }

    private static final String KEY_IMAGE = "mobi.alleno.fragments.IntroductionFragment_key.image";
    private static final String KEY_TEXT = "mobi.alleno.fragments.IntroductionFragment_key.text";

    private IntroductionItem intro;

    /**
     * Values go through the arguments rather than fields, so the framework can recreate the
     * fragment with the same page after a restart.
     */
    public static IntroductionFragment newInstance(IntroductionItem ii) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE, ii.image);
        args.putString(KEY_TEXT, ii.text);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the fragment to have been made through newInstance; otherwise getArguments
        // returns null.
        int image = getArguments().getInt(KEY_IMAGE);
        String text = getArguments().getString(KEY_TEXT);

        intro = new IntroductionItem(image, text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.fragment_introduction_image);
        TextView text = (TextView) view.findViewById(R.id.fragment_introduction_text);
        image.setImageResource(intro.image);
        text.setText(intro.text);
        return view;
    }

}
