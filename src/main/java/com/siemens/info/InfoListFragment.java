package com.siemens.info;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list fragment representing the list of Info documents. In two-pane mode
 * the chosen row stays activated while its {@link InfoDetailFragment} is shown
 * beside the list.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class InfoListFragment extends ListFragment {

    /**
     * The activity told of item selections.
     */
    private Callbacks mCallbacks;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         *
         * @param id The ID of the selected item, a key of {@link DummyContent#ITEM_MAP}.
         */
        void onItemSelected(String id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DummyContent.initDummyList();
        // The adapter shows DummyContent.ITEMS itself, so a later initDummyList refills it in place.
        setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, DummyContent.ITEMS));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Rebuilds the entries from the resources, e.g. after a configuration
     * change. The activated row is kept.
     */
    public void resetList() {
        DummyContent.initDummyList();
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
