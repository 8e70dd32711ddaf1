/*
 * Entry screen that sends a logged-in user straight on to PrincipalTabs and otherwise stays as the
 * screen whose buttons open login or sign-up. Before forwarding, it starts background cleanup of
 * two preference stores and bumps an open counter. onCreate must set prefs before
 * incrementTimesOpened reads it. Both cleanups run on AsyncTask's shared executor, so they may
 * still be running after this activity finishes.
 */
package beltavel.main.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import beltavel.main.R;

import app.util.AppUtils;
import app.util.PrefKeys;

public class MainActivity extends AppCompatActivity {
	/**
	 * Each stored value is read as text and a number joined by ':::::'. The part after the
	 * separator is taken as an expiry in epoch milliseconds, and the entry is dropped once the
	 * current time passes it. The default '0:::::0' parses to expiry 0, which is already past, so
	 * it is removed.
	 */
	private void removeExpiredPresignedUrls() {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences preferences = getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
				Map<String,?> keys = preferences.getAll();
				
				for(Map.Entry<String,?> entry : keys.entrySet()){
					String preString = preferences.getString(entry.getKey(), "0:::::0");
					final String[] presignedUrlData = preString.split(":::::");
					final long expiry = Long.parseLong(presignedUrlData[1]);

					if(System.currentTimeMillis() > expiry) {
						preferences.edit().remove(entry.getKey()).apply();
					}
				}
			}
		});
	}
	SharedPreferences prefs;


	/**
	 * Counts opens by a logged-in user but stops at 6: a stored 5 becomes 6, and a stored 6 stays
	 * 6.
	 */
	private void incrementTimesOpened() {
		int timesOpenedApp = prefs.getInt("timesOpenedApp", 0);
		if (timesOpenedApp < 6) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("timesOpenedApp", prefs.getInt("timesOpenedApp", 0) + 1);
			editor.apply();
		}
	}

	/**
	 * split drops trailing empty strings, so a value made only of separators, such as ':::::',
	 * yields zero parts and is removed. An empty string still yields one part and is kept.
	 */
	private void removeEmptyEntries() {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences preferences = getSharedPreferences(PrefKeys.msgToSendKey, Context.MODE_PRIVATE);
				Map<String,?> keys = preferences.getAll();

				for(Map.Entry<String,?> entry : keys.entrySet()){
					String preString = preferences.getString(entry.getKey(), ":::::");
					final String[] parts = preString.split(":::::");
					final long partCount = parts.length;

					if (partCount == 0) {
						preferences.edit().remove(entry.getKey()).apply();
					}
				}
			}
		});
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
    	Context context=getApplicationContext();
		prefs=PreferenceManager.getDefaultSharedPreferences(context);
		
		// The logged-in branch does not return after finish(), so the network check below still
		// runs.
		boolean is_logged = prefs.getBoolean("isLogged",false);
		if (is_logged){
			removeExpiredPresignedUrls();
			removeEmptyEntries();
			Intent myIntent = new Intent(MainActivity.this, PrincipalTabs.class);	
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				    Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Passes on the tab position given by the caller; with no extras, PrincipalTabs gets
			// no mCurPosition.
			if (getIntent().getExtras()!=null) {
				myIntent.putExtra("mCurPosition", getIntent().getExtras().getInt("mCurPosition"));
			}
			incrementTimesOpened(); // Increment times opened app
	        startActivity(myIntent);
	        finish();
		}
		if (!AppUtils.isNetworkAvailable(context)){
			AppUtils.showNoInternetSnackbar(this,this);
		}
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();

	}


	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Takes a View so it can serve as a click handler; the push animations replace the default
	 * transition.
	 */
	public void openLogin(View v){
	    Intent i = new Intent(this,LoginActivity.class);
	    startActivity(i);
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	public void openSigup(View v){
	    Intent i = new Intent(this,SigupActivity.class);
	    startActivity(i);
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	
	
	

}
