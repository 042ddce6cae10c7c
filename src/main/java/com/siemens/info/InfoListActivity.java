package com.siemens.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient.R;
import com.siemens.smartclient.Utils;

/**
 * An activity representing a list of Info. With a single pane, the
 * activity presents a list of items, which when touched, lead to a
 * {@link InfoDetailActivity} representing item details. With two panes,
 * the activity presents the list of items and item details side-by-side.
 * <p>
 * The list of items is a {@link InfoListFragment} and the item details
 * (if present) is a {@link InfoDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link InfoListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class InfoListActivity extends Activity
        implements InfoListFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode, i.e. the layout
     * contains the detail container.
     */
    private boolean mTwoPane;
    private final Context context = this;
    private boolean mIsOtherActivityStarted = false;
    private AlertDialog mLoginDialog = null;
    private String mAppPassword;
    private ImageView mFakeBackButton;
    private InfoListFragment m_infoListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_list);

        mAppPassword = getIntent().getStringExtra("android.androidVNC.appPASSWORD");


        if (findViewById(R.id.info_detail_container) != null) {
            // The detail container view is present only in the
            // two-pane layouts. If this view is present, then the
            // activity should be in two-pane mode.

            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((InfoListFragment) getFragmentManager()
                    .findFragmentById(R.id.info_list))
                    .setActivateOnItemClick(true);

        }

        // The layout must contain fakeBackButton, or this line throws. The button only finishes
        // this activity.
        mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);
        mFakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home is consumed here without navigating anywhere.
            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Callback method from {@link InfoListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        if (mTwoPane) {



            // In two-pane mode, show the detail view in this activity by
            // replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            // Uses the same "item_id" key that InfoDetailActivity passes to its fragment, so both
            // panes resolve items alike.
            arguments.putString("item_id", id);

            InfoDetailFragment fragment = new InfoDetailFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(R.id.info_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            mIsOtherActivityStarted = true;
            Intent detailIntent = new Intent(this, InfoDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            // Forwards the password extra under the key the detail activity reads in onCreate.
            detailIntent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
            startActivity(detailIntent);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // resetList runs after every configuration change this activity receives. info_list must
        // exist in each layout, or the call below throws.
        InfoListFragment infoListFragment = (InfoListFragment)
                getFragmentManager()
                        .findFragmentById(R.id.info_list);
        infoListFragment.resetList();

    }

    @Override

    protected void onRestart() {
        super.onRestart();

        // After the detail activity was started, the next restart skips the key check once and
        // clears the flag; the detail activity checks the key itself. Any other restart checks the
        // key and may reopen the login dialog.
        if (mIsOtherActivityStarted == false) {

            byte[] key = EncryptionSeed.getEncryptionKey("", context);

            if ((key == null)&&(null==mLoginDialog)) {
                Utils.openLoginPasswordDialog(context);
            }
        } else {
            mIsOtherActivityStarted = false;
        }

    }

    public static void openToast(String text, Context context) {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


}
