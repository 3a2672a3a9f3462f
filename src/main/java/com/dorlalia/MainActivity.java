/*
 * Starts the app by setting up the Parse SDK from string resources, making sure a user is logged
 * in, and then putting the home fragment into the activity's content view. With no current user it
 * logs in anonymously in the background and shows home only if that succeeds while the activity
 * still exists; if it fails, it finishes. With a user present, home is added only on a fresh
 * start, because on recreation the fragment manager restores the earlier fragment.
 */
package com.dorlalia;

import android.app.Activity;
import android.os.Bundle;

import com.dorlalia.fragments.HomeFragment;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        if (ParseUser.getCurrentUser() == null) {
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        finish();
                    } else if (!isDestroyed()) {
                        showHome();
                    }
                }
            });
        } else if (savedInstanceState == null) {
            showHome();
        }
    }

    private void showHome() {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HomeFragment())
                .commitAllowingStateLoss();
    }
}
