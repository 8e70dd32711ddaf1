/*
 * Process-wide setup covering preference defaults, theme, notification channels, ads, emoji, an
 * anonymous Cognito credentials provider and shared AWS client settings. It also registers a
 * connectivity receiver that reacts when the network goes up or down. Lifecycle callbacks track
 * the visible activity so the receiver and subscription helpers can act on it. The BillingManager
 * is rebuilt on every activity resume, process start and reconnect. Other code reaches this object
 * through getInstance, which returns null until onCreate reaches the line that sets it.
 */
package beltavel.main.main;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import api.ServiceLauncher;

import beltavel.main.R;
import beltavel.main.common.SplashActivity;

import billing.BillingListener;
import billing.BillingManager;

import app.util.AppUtils;
import app.util.NetworkStateReceiver;

import java.util.Arrays;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, BillingListener,  LifecycleObserver {
	public final String TAG = MainApplication.class.getSimpleName();
	/**
	 * Written from lifecycle callbacks and read by the receiver and getSubscriptionDetails;
	 * volatile makes the latest write visible to any reading thread.
	 */
	private volatile Activity currentActivity;
	private static MainApplication instance;
	private BillingManager billingManager;
	private CognitoCachingCredentialsProvider credentialsProvider;
	private ClientConfiguration clientConfiguration;
	/**
	 * Set on disconnect and cleared on connect, so the reconnected snackbar shows only after a
	 * disconnect was seen.
	 */
	private boolean wasDisconnected = false;


	public static synchronized MainApplication getInstance() {
		return instance;
	}

	/**
	 * Replaces any previous BillingManager, so callers see the instance from the most recent call.
	 */
	private void initBilling() {
		billingManager = new BillingManager(this, this);
	}

	@Override
	public void onBillingMessage(String message) {
	}

	/**
	 * Returns whatever BillingManager.isPremium reports; billingManager stays null until a resume,
	 * foreground start or reconnect has called initBilling.
	 */
	public boolean isSubscriptionOfferAvailable() {
		return billingManager.isPremium();
	}

	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Resuming both records the activity and re-creates billing.
		currentActivity = activity;
		initBilling();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}
	@Override
    public void onCreate() {
        super.onCreate();
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		AppUtils.applyThemePreference(this);
		// The channels the notifications post to (FcmListenerService, AppUtils badge, media savers).
		NotificationManagerCompat.from(this).createNotificationChannelsCompat(Arrays.asList(
				new NotificationChannelCompat.Builder("high priority with vibration", NotificationManagerCompat.IMPORTANCE_HIGH)
						.setName("high priority with vibration").setVibrationEnabled(true).build(),
				new NotificationChannelCompat.Builder("low priority", NotificationManagerCompat.IMPORTANCE_LOW).setName("low priority").build(),
				new NotificationChannelCompat.Builder("channel_0", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("channel_0").build()));


		// Registers this object for process-level lifecycle events, which routes ON_START to
		// onMoveToForeground.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});

		registerActivityLifecycleCallbacks(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver() {
			@Override
			protected void onConnected() {
				// On connect, a splash screen shows its loading state while any other screen
				// restarts the service connection. Errors from either path are logged instead of
				// propagating.
				if (currentActivity != null) {

					try {
						if (currentActivity instanceof SplashActivity) {
							((SplashActivity) currentActivity).showLoading();
						} else {
							// instance is assigned further down in onCreate, after this receiver
							// has been registered.
							ServiceLauncher.startConnection(instance);
						}
						if (wasDisconnected) {
							AppUtils.showReconnectedSnackbar(currentActivity, instance);
						}
						wasDisconnected = false;
						initBilling();
					} catch (Exception e) {
						Log.e("MainApplication", "smack error conectado !!!!!!!!!!!!!!!!!!!!!1" + e.getMessage());
					}
				}
			}
			@Override
			protected void onDisconnected() {
				wasDisconnected = true;
				if (currentActivity != null) {
					try {
						AppUtils.showNoInternetSnackbar(currentActivity, instance);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("MainApplication", "smack error no conectado !!!!!!!!!!!!!!!!!!!!!1" + e.getMessage());
					}
				}
			}
		};

		registerReceiver(networkStateReceiver, intentFilter);

		instance = this;
        EmojiManager.install(new GoogleEmojiProvider());
		// The identity client uses anonymous credentials and the us-east-1 region, and its
		// endpoint can be overridden through the cognito.endpoint system property.
		AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
		identityClient.setRegion(Region.getRegion(Regions.US_EAST_1)); // Region
		identityClient.setEndpoint(System.getProperty("cognito.endpoint", "https://cognito-identity.us-east-1.amazonaws.com"));
		// With no role ARNs, the provider obtains credentials directly from Cognito through
		// identityClient.
		credentialsProvider = new CognitoCachingCredentialsProvider(
				this,
				null, // account ID
				"YOUR_IDENTITY_POOL_ID", // Identity Pool ID
				null, null, // no role ARNs: Cognito hands out the credentials itself
				identityClient, null
		);

		// Shared settings returned by getClientConfiguration: up to 4 retries on error, and
		// connection and socket timeouts of 9,500,000 ms, about 158 minutes.
		clientConfiguration= new ClientConfiguration();
		clientConfiguration.setMaxErrorRetry(4);
		clientConfiguration.setConnectionTimeout(9500000);
		clientConfiguration.setSocketTimeout(9500000);

        // The credentials refresh does network work, so it runs off the main thread; failures are
        // only printed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.refreshCognitoCredentials(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	protected void onMoveToForeground() {
		initBilling();
	}


	public CognitoCachingCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	/**
	 * Reads a price stored under skuPrice in the current activity's default preferences, or an
	 * empty string if none is stored.
	 */
	public String getSubscriptionDetails() {
		return PreferenceManager.getDefaultSharedPreferences(currentActivity).getString("skuPrice", "");
	}

	public void startSubscription(Activity activity) {
		Log.e(TAG, "initiatePurchaseFlowSus");
		billingManager.launchPurchaseFlow(activity);
	}

	/**
	 * Saves the current subscribed flag through AppUtils before returning it, so each check also
	 * updates that stored state.
	 */
	public boolean isSubscribed() {
		AppUtils.setSubscribedChat(this, billingManager.subscribed);
		return billingManager.subscribed;
	}

}
