package com.siemens.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient.R;
import com.siemens.smartclient.Utils;

/**
 * An activity representing a single Info detail screen. On
 * larger devices, item details are presented side-by-side with a list of
 * items in a {@link InfoListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link InfoDetailFragment}.
 */
public class InfoDetailActivity extends Activity {

    private String mAppPassword;
    private final Context context = this;
    private AlertDialog mLoginDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_detail);

        mAppPassword = getIntent().getStringExtra("android.androidVNC.appPASSWORD");

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, so adding it again would place a second one in the
        // container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            Fragment fragment = new InfoDetailFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.info_detail_container, fragment).commit();
        }

       
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Home is consumed here without navigating anywhere.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Every return to the foreground checks the key again. A null key reopens the login
        // password dialog.
        byte[] key = EncryptionSeed.getEncryptionKey("", context);

        if ((key == null)&&(null==mLoginDialog)) {
            Utils.openLoginPasswordDialog(context);
        }

    }
    public static void openToast(String text, Context context) {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

}
