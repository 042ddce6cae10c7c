package com.siemens.info;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.siemens.smartclient.R;

/**
 * A fragment representing a single Info detail screen: the document of one
 * {@link DummyContent} item in a WebView. This fragment is either contained
 * in a {@link InfoListActivity} in two-pane mode (on tablets) or a
 * {@link InfoDetailActivity} on handsets.
 */
public class InfoDetailFragment extends Fragment {

    /**
     * The fragment argument holding the ID of the item this fragment shows.
     */
    private static final String ARG_ITEM_ID = "item_id";

    /**
     * The item whose document this fragment shows.
     */
    private DummyContent.DummyItem mItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A detail screen restored without the list before it finds the entries not yet built.
        if (DummyContent.ITEM_MAP.isEmpty()) {
            DummyContent.initDummyList();
        }
        if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_detail, container, false);

        // Asset pages (file:///android_asset/...) and web addresses alike open here; the
        // WebViewClient keeps links followed inside the document in this view.
        if (mItem != null) {
            WebView webView = (WebView) rootView.findViewById(R.id.info_detail);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(mItem.url);
        }

        return rootView;
    }
}
