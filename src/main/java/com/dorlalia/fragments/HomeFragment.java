/*
 * Runs a check-in reward screen that credits satoshi for a timed check-in, for rewarded videos
 * from several ad networks and for offer-wall credits, and keeps a running balance on screen.
 * onActivityCreated loads integer settings from the Parse "Config" class into the config map,
 * wires the buttons and ad listeners, starts the countdown and launches a background recount of
 * the balance. Every credit ends in updateBalance, which first adds to the stored "balance"
 * preference and then saves a Balance object linked to the current user's "Balance" relation. Ad
 * callbacks can arrive when no activity is reachable, so onReward and onOfferWallReward retry
 * through rewardHandler every 500 ms until getBackActivity returns one. The static videosWatched
 * counter and the user's "start_timer" field decide how many videos are paid between check-ins.
 */
package com.dorlalia.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.adtapsy.sdk.AdTapsy;
import com.adtapsy.sdk.AdTapsyRewardedDelegate;
import com.dorlalia.MainActivity;
import com.dorlalia.R;
import com.dorlalia.services.AlarmReceiver;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEvent;
import com.nativex.monetization.listeners.RewardListener;
import com.neureau.utils.ARater;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements IUnityAdsListener, HeyzapAds.OnIncentiveResultListener, RewardedVideoListener, OfferwallListener, OnAdEvent {

    /**
     * Seconds between check-ins; timerRunnable subtracts elapsed seconds from it, so 1800 gives
     * the 30:00 countdown promised by the screen labels.
     */
    private int MIN_CHECKIN_TIME = 1800;
    /**
     * Payouts used when isOldVersion is true; they are static, so the config-failure branch in
     * onActivityCreated lowers them to 10 and 50 for every instance in the process.
     */
    private static int old_video_payout = 200;
    private static int old_checkin_payout = 20;

    /**
     * Videos paid since the last check-in; -1 means not yet read from the user's "videos_watched"
     * field, and being static the count survives a recreated fragment.
     */
    private static int videosWatched = -1;

    private final int MAX_VIDEOS_WATCHED_OLD = 5;

    /**
     * One day in milliseconds, 24*3600*1000 = 86,400,000, which fits in an int; used as both the
     * first delay and the repeat interval of the daily alarm.
     */
    private int DAILY_NOTIFICATION_TIMEOUT = 24 * 3600 * 1000;
    /**
     * The rate dialog opens only when the stored "rater" count equals this value exactly, so it
     * fires once, on the fifth check-in.
     */
    private int RATER_SHOW_AFTER_CHECKINS = 5;

    /**
     * Carries the one-second countdown ticks and the one-second balance retry.
     */
    private Handler handler = new Handler();
    /**
     * Carries the 500 ms retries that wait for an activity before a reward is credited.
     */
    private Handler rewardHandler = new Handler();

    private TextView textTimer, balanceText;
    Button checkinBtn, videoBtn;
    Bitmap icon;
    MediaPlayer player;
    ProgressDialog progressDialog;

    private NotificationManager notificationManager;

    /**
     * Raised by sendNotification for each post; the check-in path and setDataForSimpleNotification
     * cancel this id before a new post.
     */
    private int currentNotificationID = 0;
    /**
     * Shared by calcBalance, updateBalanceView and updateBalance; holds the last recounted or
     * locally stored balance.
     */
    private long balanceSatoshi = 0;


    /**
     * Page size for the paginated Parse queries in calcBalance.
     */
    private final int PARSE_LIMIT = 100;

    /**
     * Activity kept from onAttach or setBackActivity; getBackActivity returns it when getActivity
     * is null.
     */
    private Activity backActivity;

    /**
     * Epoch milliseconds of the last check-in; -1 means not yet loaded from the user's
     * "start_timer" field.
     */
    private long startTimer = -1;

    private boolean isListenersSet;

    private boolean isComingBackground = true;

    /**
     * Retry passes shared by onReward and onOfferWallReward; after 100 passes without an activity,
     * about 50 seconds at 500 ms, the pending credit is dropped and the counter resets.
     */
    private int handlerEnters = 0;
    private int MAX_HANDLER_ENTERS = 100;

    /**
     * Integer settings keyed by the "key" field of Config rows; getConfig reads a missing key as
     * 0, which switches off any "_enabled" or "_offers" flag.
     */
    private Map<String, Integer> config = new HashMap<String, Integer>();

    private final String CFG_MAX_VIDEOS_WATCHED = "max_videos_watched";
    private final String CFG_CHECKIN_PAYOUT = "checkin_payout";
    private final String CFG_VIDEO_PAYOUT = "video_payout";

    /**
     * Upper bound for one credit; updateBalance and onOfferwallAdCredited ignore larger amounts.
     */
    private int MAX_PAYOUT = 150000;
    /**
     * Set by setDataForSimpleNotification and read by sendNotification, so it must be built before
     * a notification is sent.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source tags saved with each Balance object; each ad callback sets one just before starting
     * the reward path.
     */
    private String videoRewardFrom;
    private String offerRewardFrom;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the views are found later through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Any exception from the player, including one raised while it is still unset, is printed so
     * the check-in flow carries on without sound.
     */
    void playCoinSound() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the check-in time, clears the "timerReady" flag, then starts the countdown one
     * second later.
     */
    private void startTimer() {
        saveStartTimer();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("timerReady", false);
        editor.commit();

        handler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Keeps the time in memory and in the user's "start_timer" field, so a later launch resumes
     * the countdown from the same moment.
     */
    private void saveStartTimer() {
        startTimer = new Date().getTime();
        ParseUser.getCurrentUser().put("start_timer", startTimer);
        ParseUser.getCurrentUser().saveInBackground();
    }

    /**
     * Loads the check-in time from the Parse user on first use and caches it; with no activity it
     * returns 1800, a moment long past, so the countdown would read ready.
     */
    private long getStartTimer() {
        if (getBackActivity() == null) {
            return MIN_CHECKIN_TIME;
        }

        if (startTimer < 0) {
            startTimer = ParseUser.getCurrentUser().getLong("start_timer");

        }
        return startTimer;
    }

    /**
     * Credits the check-in, swaps the buttons, resets the video count, cancels the ready
     * notification, restarts the timer, shows the reward dialog and plays the coin sound, then
     * counts check-ins for the rate prompt.
     */
    private void checkIn() {
        AdTapsy.showInterstitial(getBackActivity());
        updateBalance(getCheckinPayout(), "checkin");

        checkinBtn.setEnabled(false);
        videoBtn.setEnabled(true);

        // Reset both in memory and on the user so the new period again allows getMaxVideoWatched
        // videos.
        videosWatched = 0;
        ParseUser.getCurrentUser().put("videos_watched", 0);
        ParseUser.getCurrentUser().saveInBackground();

        // Removes the "FREE BitCoins Waiting" notification posted when the last countdown reached
        // zero.
        notificationManager.cancel(currentNotificationID);
        startTimer();


        MyDialogFragment.showDialog(getBackActivity(), getCheckinPayout(), getVideoPayout(), videoBtn);

        playCoinSound();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());
        // The check-in count lives in default preferences, so it persists across launches and is
        // compared with RATER_SHOW_AFTER_CHECKINS below.
        int rater = sharedPref.getInt("rater", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        rater++;
        editor.putInt("rater", rater);
        editor.commit();

        if (rater == RATER_SHOW_AFTER_CHECKINS) {
            ARater.showRateDialog(getBackActivity());
        }

    }

    /**
     * Credits offerWallReward under offerRewardFrom and confirms with a toast; reached on the UI
     * thread through offerWallRewardRunnable.
     */
    private void onOfferRewardPrivate() {
        updateBalance(offerWallReward, offerRewardFrom);

        Toast.makeText(getBackActivity(), "Congratulation! " + offerWallReward + " Satoshi added to your balance!" , Toast.LENGTH_LONG).show();
        if (isResumed() && isAdded()) {
        }
    }

    /**
     * Latest offer credit; the retry chain reads this field when it finally runs rather than a
     * copy taken when the credit arrived.
     */
    private int offerWallReward;
    private Runnable offerWallRewardRunnable = new Runnable() {

        @Override
        public void run() {
            // If the activity has gone between posting and running, the credit falls back to the
            // 500 ms retry chain.
            if (getBackActivity() == null) {
                rewardHandler.postDelayed(offerWallRewardHandlerRunnable, 500);
            } else {
                onOfferRewardPrivate();
            }
        }
    };

    private Runnable offerWallRewardHandlerRunnable = new Runnable() {

        @Override
        public void run() {
            onOfferWallReward();
        }
    };

    /**
     * Entry point for every offer credit: each call counts a pass, re-posts itself every 500 ms
     * while no activity is reachable and handlerEnters is under the limit, and otherwise hands the
     * credit to the UI thread.
     */
    private void onOfferWallReward() {
        handlerEnters++;
        if (getBackActivity() == null) {
            if (handlerEnters < MAX_HANDLER_ENTERS)
                rewardHandler.postDelayed(offerWallRewardHandlerRunnable, 500);
            else handlerEnters=0;
        } else {
            getBackActivity().runOnUiThread(offerWallRewardRunnable);
        }
    }

    /**
     * Credits one video payout, loads the count if still -1, then raises and saves it; reaching
     * the limit disables the video button, so with a limit of 5 a count going from 4 to 5 shuts it
     * until the next check-in.
     */
    private void onRewardPrivate() {
        updateBalance(getVideoPayout(), videoRewardFrom);
        if(videosWatched < 0) {
            videosWatched = ParseUser.getCurrentUser().getInt("videos_watched");
        }
        videosWatched++;
        ParseUser.getCurrentUser().put("videos_watched", videosWatched);
        ParseUser.getCurrentUser().saveInBackground();
        if (videosWatched >= getMaxVideoWatched()) {
            videoBtn.setEnabled(false);
            Toast.makeText(getBackActivity(), "Congratulation! " + getVideoPayout() + " Satoshi added to your balance!" , Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getBackActivity(), "Congratulation! " + getVideoPayout() + " Satoshi added to your balance!" , Toast.LENGTH_LONG).show();
            if (isResumed() && isAdded()) {
            }

        }
        // Clears the retry count so the next reward starts a fresh set of up to 100 passes.
        handlerEnters=0;


    }

    private Runnable rewardRunnable = new Runnable() {

        @Override
        public void run() {
            // Same fallback as the offer runnable: no activity means back to the retry chain.
            if (getBackActivity() == null) {
                rewardHandler.postDelayed(rewardHandlerRunnable, 500);
            } else {
                onRewardPrivate();
            }
        }
    };

    private Runnable rewardHandlerRunnable = new Runnable() {

        @Override
        public void run() {
            onReward();
        }
    };

    /**
     * Common entry for the video callbacks of AdTapsy, Unity Ads, Heyzap and Supersonic; same pass
     * counting and 500 ms retry as onOfferWallReward.
     */
    private void onReward() {
        System.out.println("onreward");
        handlerEnters++;
        if (getBackActivity() == null) {
            System.out.println("onreward if");
            if (handlerEnters < MAX_HANDLER_ENTERS)
                rewardHandler.postDelayed(rewardHandlerRunnable, 500);
            else handlerEnters=0;
        } else {
            System.out.println("onreward else");
            getBackActivity().runOnUiThread(rewardRunnable);
        }
    }

    /**
     * Old installs use the fixed fields; others use Config values, and a missing key gives 0,
     * which updateBalance accepts as a zero credit.
     */
    private int getCheckinPayout() {
        return isOldVersion() ? old_checkin_payout : getConfig(CFG_CHECKIN_PAYOUT);
    }

    private int getVideoPayout() {
        return isOldVersion() ? old_video_payout : getConfig(CFG_VIDEO_PAYOUT);
    }

    private int getMaxVideoWatched() {
        return isOldVersion() ? MAX_VIDEOS_WATCHED_OLD : getConfig(CFG_MAX_VIDEOS_WATCHED);
    }

    /**
     * Returns 0 for a null map or an absent key instead of unboxing null.
     */
    private int getConfig(String key) {
        return (config != null && config.get(key) != null) ? config.get(key) : 0;
    }

    /**
     * Runs a blocking find on the calling thread; the map is cleared only after the query returns,
     * so a failed query leaves the previous values, and with duplicate keys the last row in the
     * result wins.
     */
    private void initConfig() throws ParseException {

        List<ParseObject> configObjs = ParseQuery.getQuery("Config")
                .find();
        config.clear();

        for (ParseObject obj : configObjs) {
            config.put(obj.getString("key"), obj.getInt("value"));
        }

    }


    /**
     * Sets up the whole screen once the activity exists: loads config, fills labels, registers ad
     * listeners and buttons, decides the timer state, starts the balance recount and runs the
     * maintenance, source and alarm checks.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        System.out.println("onActivityCreated");
        try {
            initConfig();
        } catch (ParseException e) {
            // On a config failure the old-version payouts drop to 10 and 50 and the activity is
            // asked to finish; the rest of this method still runs in this call.
            old_checkin_payout = 10;
            old_video_payout = 50;
            getBackActivity().finish();
            e.printStackTrace();

        }

        TextView checkinText = getBackActivity().findViewById(R.id.checkinText);
        checkinText.setText("Check-in every 30 minutes to collect " + getCheckinPayout() + " Satoshi");

        TextView videoRewardText = getBackActivity().findViewById(R.id.videoRewardText);
        // With a payout of 200 and a limit of 5, this reads "Get 1000 Satoshi every 30 minutes.
        // Watch up to 5 videos (200 Satoshi each)".
        videoRewardText.setText("Get " + (getVideoPayout() * getMaxVideoWatched()) + " Satoshi every 30 minutes. Watch up to " + getMaxVideoWatched() + " videos (" + getVideoPayout() + " Satoshi each)");

        UnityAds.init(getBackActivity(), "YOUR_UNITY_ADS_GAME_ID", this);
        UnityAds.setDebugMode(true);
        UnityAds.setTestMode(false);

        // Registers this fragment for Heyzap results and Supersonic video and offer-wall events;
        // getOfferwallCredits asks Supersonic for credits pending on its side.
        IncentivizedAd.setOnIncentiveResultListener(this);

        SupersonicFactory.getInstance().setRewardedVideoListener(this);
        SupersonicFactory.getInstance().setOfferwallListener(this);
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        SupersonicFactory.getInstance().getOfferwallCredits();

        // Loads the large notification icon and the coin sound used by playCoinSound.
        icon = BitmapFactory.decodeResource(getResources(),  R.mipmap.ic_launcher);
        notificationManager = (NotificationManager) getBackActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        player = MediaPlayer.create(getBackActivity(), R.raw.coin1);

        textTimer = getBackActivity().findViewById(R.id.textTimer);
        checkinBtn = getBackActivity().findViewById(R.id.checkinBtn);
        // The check-in button stays disabled until the startup check or the countdown reports
        // ready.
        checkinBtn.setEnabled(false);
        checkinBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkIn();
                // After each check-in both NativeX placements are prefetched if not ready, so the
                // video and offers buttons can show them.
                if(!MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen)) {
                    MonetizationManager.fetchAd(getBackActivity(), NativeXAdPlacement.Main_Menu_Screen, HomeFragment.this);
                }
                if(!MonetizationManager.isAdReady("Main Menu Screen 2")) {
                    MonetizationManager.fetchAd(getBackActivity(), "Main Menu Screen 2", HomeFragment.this);
                }

            }
        });

        System.out.println("setRewardedDelegate");
        // AdTapsy rewards go through the same onReward path as the other networks.
        AdTapsy.setRewardedDelegate(new AdTapsyRewardedDelegate() {
            @Override
            public void onRewardEarned(int i) {
                System.out.println("onRewardEarned");
                videoRewardFrom = "adtapsy";
                onReward();
            }
        });
        isListenersSet = true;

        videoBtn = getBackActivity().findViewById(R.id.videoBtn);
        videoBtn.setEnabled(false);
        videoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refuses once the limit is reached and disables the button until the next
                // check-in.
                if (videosWatched >= getMaxVideoWatched()) {
                    Toast.makeText(getBackActivity(), "Please wait until next checkin.", Toast.LENGTH_SHORT).show();
                    videoBtn.setEnabled(false);
                    return;
                }
                // Tries networks in a fixed order, AdTapsy, Unity Ads, Heyzap, Supersonic,
                // NativeX, and shows the first that is both ready and enabled by its "_enabled"
                // config value above 0.
                if (AdTapsy.isRewardedVideoReadyToShow() && getConfig("adtapsy_enabled") > 0) {
                    AdTapsy.showRewardedVideo(getBackActivity());
                } else if (UnityAds.getZone() != null && UnityAds.canShow() && UnityAds.setZone("rewardedVideo") && getConfig("unityads_enabled") > 0) {
                    UnityAds.show();
                } else if (IncentivizedAd.isAvailable() && getConfig("heyzap_enabled") > 0) {
                    IncentivizedAd.display(getBackActivity());
                } else if (SupersonicFactory.getInstance().isRewardedVideoAvailable() && getConfig("supersonic_enabled") > 0) {
                    SupersonicFactory.getInstance().showRewardedVideo();
                } else if(MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen) && getConfig("nativex_enabled") > 0) {
                    MonetizationManager.showReadyAd(getBackActivity(), NativeXAdPlacement.Main_Menu_Screen, new OnAdEvent() {
                        @Override
                        public void onEvent(AdEvent adEvent, String s) {
                            System.out.println(adEvent + s);
                            // On completion, redeemRewards asks NativeX to deliver pending rewards
                            // to the RewardListener registered below, which credits them through
                            // the offer path.
                            if(AdEvent.VIDEO_COMPLETED.equals(adEvent)) {
                                MonetizationManager.redeemRewards();
                                videoRewardFrom = "nativex";
                                offerRewardFrom = "nativex";
                                videosWatched++;
                            }
                        }
                    });
                } else {
                    // When no network qualifies the user is told, AdTapsy is still tried if
                    // enabled, and Heyzap and NativeX are refetched for later clicks.
                    Toast.makeText(getBackActivity(), "There is no video right now. Try to complete Offers.", Toast.LENGTH_SHORT).show();
                    if(getConfig("adtapsy_enabled") > 0) {
                        AdTapsy.showRewardedVideo(getBackActivity());
                    }
                    IncentivizedAd.fetch(); //re-fetch an ad in background for the future
                    MonetizationManager.fetchAd(getBackActivity(), NativeXAdPlacement.Main_Menu_Screen, HomeFragment.this);
                }
                // After any branch both NativeX placements are refetched if not ready.
                if(!MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen)) {
                    MonetizationManager.fetchAd(getBackActivity(), NativeXAdPlacement.Main_Menu_Screen, HomeFragment.this);
                }
                if(!MonetizationManager.isAdReady("Main Menu Screen 2")) {
                    MonetizationManager.fetchAd(getBackActivity(), "Main Menu Screen 2", HomeFragment.this);
                }
            }
        });

       final CardView supersonicOfferBtn = getBackActivity().findViewById(R.id.supersonicOfferBtn);

        // The Supersonic offers card is hidden when "supersonic_offers" is 0 or missing; the click
        // listener is attached either way.
        if(getConfig("supersonic_offers") <= 0) {
            supersonicOfferBtn.setEnabled(false);
            supersonicOfferBtn.setVisibility(View.GONE);
        }
        supersonicOfferBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SupersonicFactory.getInstance().getOfferwallCredits();
                SupersonicFactory.getInstance().showOfferwall();
            }
        });


        // The offers heading is hidden only when both offer sources are switched off.
        if(getConfig("nativex_offers") <= 0 && getConfig("supersonic_offers") <= 0) {
            TextView supersonicText = getBackActivity().findViewById(R.id.supersonicText);
            supersonicText.setVisibility(View.GONE);
        }
        final CardView nativexBtn = getBackActivity().findViewById(R.id.nativexBtn);
        if(getConfig("nativex_offers") <= 0) {
            nativexBtn.setEnabled(false);
            nativexBtn.setVisibility(View.GONE);
        }
        nativexBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The NativeX offer placement redeems its rewards and refetches when dismissed;
                // when it is not ready a fetch starts and the user is told to retry.
                if(MonetizationManager.isAdReady("Main Menu Screen 2")) {
                    MonetizationManager.showReadyAd(getBackActivity(), "Main Menu Screen 2", new OnAdEvent() {
                        @Override
                        public void onEvent(AdEvent adEvent, String s) {
                            System.out.println(adEvent + s);
                            if(AdEvent.DISMISSED.equals(adEvent)) {
                                MonetizationManager.fetchAd(getBackActivity(), "Main Menu Screen 2", HomeFragment.this);
                                MonetizationManager.redeemRewards();
                            }
                        }
                    });
                } else {
                    MonetizationManager.fetchAd(getBackActivity(), "Main Menu Screen 2", HomeFragment.this);
                    Toast.makeText(getBackActivity(), "No availble offers right now. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Each NativeX reward with a positive amount is credited through the offer-wall path under
        // the "nativex" tag.
        MonetizationManager.setRewardListener(new RewardListener() {

            /**
             * This method is triggered when a request is made to redeem the
             * specified rewards.
             */
            @Override
            public void onRedeem(RedeemRewardData redeemRewardData) {
                for(Reward reward : redeemRewardData.getRewards()) {
                    offerWallReward = (int) reward.getAmount();
                    if(offerWallReward > 0) {
                        offerRewardFrom = "nativex";
                        onOfferWallReward();
                    }
                }

            }
        });


            boolean checkinReady = false;
            // A stored check-in time of zero or less counts as ready right away; otherwise the
            // countdown decides from the first tick.
            if (getStartTimer() <= 0) {
                checkinBtn.setEnabled(true);
                videoBtn.setEnabled(true);
                textTimer.setText("Ready!");
                checkinReady = true;
            } else {
                handler.postDelayed(timerRunnable, 1000);
            }

        // Loads the count from the user only if nothing has set it yet in this process.
        if(videosWatched < 0) {
            videosWatched = ParseUser.getCurrentUser().getInt("videos_watched");
        }

        // Videos are allowed only between check-ins and under the limit, so in the ready state the
        // enable above is overridden and the button ends disabled.
        if(videosWatched < getMaxVideoWatched() && !checkinReady) {
            videoBtn.setEnabled(true);
        } else {
            videoBtn.setEnabled(false);
        }

        balanceText = getBackActivity().findViewById(R.id.balanceText);
        progressDialog = new ProgressDialog(getBackActivity());
        progressDialog.setMessage("Please Wait");
        progressDialog.setTitle("Loading...");
        progressDialog.setIndeterminate(true);
        // The dialog stays up until updateBalanceView shows the balance, or until the task finds
        // no activity.
        progressDialog.show();

        // The flag is true from onPreExecute to onPostExecute, so a second call while the task is
        // running does not start it again.
        if(!updateBalanceTaskExecuted) {
            updateBalanceTask.execute();
        }

        // Both checks read config values loaded at the top of this method.
        checkSourceChange();
        checkMaintenance();


        sendDailyNotification();
    }

    /**
     * A "maintenance" value above 0 shows a dialog whose OK button or Back key finishes the
     * activity and exits the process; the key listener returns true, so other keys are swallowed.
     */
    private void checkMaintenance() {
        int maintenance = getConfig("maintenance");
        if(maintenance > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Maintenance")
                    .setMessage("The app is temporarily not available. Please try again later.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getBackActivity().finish();
                            System.exit(0);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                getBackActivity().finish();
                                System.exit(0);
                            }
                            return true;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Saves the current "source" config value before comparing, so the restart dialog appears once
     * per change: stored 0 and config 3 shows it, and the next launch sees 3 and 3 and shows
     * nothing.
     */
    private void checkSourceChange() {
        int source = getConfig("source");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());
        int old_source = sharedPref.getInt("source", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("source", source);
        editor.commit();

        if(source != old_source) {

            new AlertDialog.Builder(getActivity())
                    .setTitle("Update")
                    .setMessage("The application needs to be restarted to be updated.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getBackActivity().finish();
                            System.exit(0);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                getBackActivity().finish();
                                System.exit(0);
                            }
                            return true;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Each tick computes remaining seconds as MIN_CHECKIN_TIME minus seconds since check-in; a
     * check-in 100 s ago gives 1700, shown as 28:20. At zero or below it enables check-in, posts
     * the ready notification, sets "timerReady" and stops rescheduling; with no activity it stops
     * without rescheduling.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            if (getBackActivity() != null) {
                long start_time = getStartTimer();
                long curTime = new Date().getTime();
                int diff = (int) ((curTime - start_time) / 1000);
                int timer = MIN_CHECKIN_TIME - diff;
                if (textTimer != null && timer > 0) {
                    int sec = timer % 60;
                    int min = timer / 60;
                    String mins = "" + min;
                    // Zero-pads minutes and seconds so the display keeps the mm:ss shape, for
                    // example 5 min 7 s as 05:07.
                    if (min < 10) {
                        mins = "0" + mins;
                    }

                    String secs = "" + sec;
                    if (sec < 10) {
                        secs = "0" + secs;
                    }

                    textTimer.setText(mins + ":" + secs);
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());
                // Keeps the video button disabled on every tick once the limit is reached.
                if(videosWatched >= getMaxVideoWatched()) {
                    videoBtn.setEnabled(false);
                }

                if (timer <= 0) {
                    checkinBtn.setEnabled(true);
                    videoBtn.setEnabled(false);
                    textTimer.setText("Ready!");
                    setDataForSimpleNotification();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("timerReady", true);
                    editor.commit();

                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * doInBackground only calls updateBalanceView(false), which queues its own work on the thread
     * pool, so the task finishes before the recount does.
     */
    private AsyncTask<Void, Void, String> updateBalanceTask = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
            if (getBackActivity() == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                updateBalanceView(false);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            updateBalanceTaskExecuted = true;
        }

        @Override
        protected void onPostExecute(String s) {
            updateBalanceTaskExecuted = false;
        }
    };

    private boolean updateBalanceTaskExecuted = false;

    /**
     * Blocking network recount: sums "value" over the user's Balance relation in pages of 100,
     * then over Payment rows whose userId matches, adding each value as stored. A count of 250
     * reads pages at skip 0, 100 and 200; a count of 100 also reads skip 100, since 100 is within
     * count + 1.
     */
    private long calcBalance(ParseUser user) throws ParseException {
        balanceSatoshi = 0;

        ParseRelation<ParseObject> relation = user.getRelation("Balance");
        int count = relation.getQuery().count();
        for (int i = 0; i <= count + 1; i += PARSE_LIMIT) {
            List<ParseObject> objects = relation.getQuery().setLimit(PARSE_LIMIT).setSkip(i).find();

            for (ParseObject parseObject : objects) {
                balanceSatoshi += parseObject.getInt("value");
            }
        }

        int paymentCount = ParseQuery.getQuery("Payment").whereEqualTo("userId", user.getObjectId()).count();
        for (int i = 0; i <= paymentCount + 1; i += PARSE_LIMIT) {
            List<ParseObject> objects = ParseQuery.getQuery("Payment").setLimit(PARSE_LIMIT).setSkip(i).whereEqualTo("userId", user.getObjectId()).find();
            for (ParseObject parseObject : objects) {
                balanceSatoshi += parseObject.getInt("value");
            }
        }

        return balanceSatoshi;
    }

    /**
     * Treats the install as old when any of "vcode_0" to "vcode_7" holds a positive value.
     */
    private boolean isOldVersion() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());
        for(int i = 0; i <= 7; i++) {
            if(sharedPref.getInt("vcode_" + i, -1) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * With local true, shows the stored "balance" preference on the UI thread; with false,
     * recounts from the server on the thread pool, saves "total_balance" on the user and the
     * preference, then updates the label. A failure shows a toast and, while the fragment is
     * added, retries one second later as often as needed.
     */
    private void updateBalanceView(final boolean local) {
        System.out.println("updateBalanceView");
        Runnable update = new Runnable() {
            public void run() {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());

                try {
                    ParseUser user = ParseUser.getCurrentUser();
                    if (!local) {
                        calcBalance(user);
                        user.put("total_balance", balanceSatoshi);
                        user.saveInBackground();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong("balance", balanceSatoshi);
                        editor.commit();
                    } else {
                        balanceSatoshi = sharedPref.getLong("balance", 0);
                    }

                    final long balance = balanceSatoshi;
                    getBackActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            balanceText.setText("Current Balance: " + balance + " Satoshi");
                            System.out.println("Current Balance: " + balance + " Satoshi");
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    getBackActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBackActivity(), "Error retrieving coins balance. Trying again.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (isAdded()) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                updateBalanceView(false);
                            }
                        }, 1000);
                    }
                }

            }
        };
        if (local) {
            getBackActivity().runOnUiThread(update);
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(update);
        }
    }

    /**
     * Credits locally first, so the label updates at once: a stored 1000 plus 20 shows 1020. Then
     * it saves a Balance object and links it to the user; if either save fails, a full server
     * recount replaces the local figure.
     */
    private void updateBalance(int newBitcoins, String rewardFrom) {
        // Amounts above MAX_PAYOUT or below zero are ignored without any record.
        if (newBitcoins > MAX_PAYOUT || newBitcoins < 0) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBackActivity());
        long oldBalance = sharedPref.getLong("balance", 0);
        SharedPreferences.Editor editor = sharedPref.edit();

        balanceSatoshi = oldBalance + newBitcoins;
        editor.putLong("balance", balanceSatoshi);
        editor.commit();
        updateBalanceView(true);

        System.out.println("New bitcoins collected: " + newBitcoins + " Balance: " + balanceSatoshi);

        final ParseObject balanceObj = new ParseObject("Balance");
        balanceObj.put("value", newBitcoins);
        balanceObj.put("source", rewardFrom);
        balanceObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    updateBalanceView(false);
                    return;
                }
                ParseUser user = ParseUser.getCurrentUser();
                ParseRelation<ParseObject> relation = user.getRelation("Balance");
                relation.add(balanceObj);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                            updateBalanceView(false);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onVideoStarted() {
    }

    /**
     * Unity Ads credits on each completion callback; the boolean argument is not read.
     */
    @Override
    public void onVideoCompleted(String s, boolean b) {
        videoRewardFrom = "unityads";
        onReward();
    }

    @Override
    public void onFetchCompleted() {

    }

    @Override
    public void onFetchFailed() {

    }

    /**
     * Heyzap credits on a completed incentivized ad; an incomplete one pays nothing.
     */
    @Override
    public void onComplete(String tag) {
        videoRewardFrom = "heyzap";
        onReward();
    }

    @Override
    public void onIncomplete(String s) {

    }

    @Override
    public void onRewardedVideoInitSuccess() {
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError supersonicError) {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onVideoAvailabilityChanged(boolean b) {

    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoEnd() {

    }

    /**
     * Supersonic credits through the same video path.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        videoRewardFrom = "supersonic";
        onReward();
    }

    @Override
    public void onRewardedVideoShowFail(SupersonicError supersonicError) {
    }

    @Override
    public void onOfferwallInitSuccess() {

    }

    @Override
    public void onOfferwallInitFail(SupersonicError supersonicError) {

    }

    @Override
    public void onOfferwallOpened() {

    }

    @Override
    public void onOfferwallShowFail(SupersonicError supersonicError) {
    }

    /**
     * Credits only amounts from 1 to MAX_PAYOUT and returns true on every path, ignored amounts
     * included.
     */
    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        offerRewardFrom = "supersonic";
        offerWallReward = credits;
        if (offerWallReward > MAX_PAYOUT || offerWallReward <= 0) {
            return true;
        }
        onOfferWallReward();
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {
    }

    @Override
    public void onOfferwallClosed() {

    }

    /**
     * Fetch events for NativeX placements are only logged.
     */
    @Override
    public void onEvent(AdEvent adEvent, String s) {
        System.out.println(adEvent);
    }

    /**
     * Needs notificationBuilder set first; tapping opens MainActivity, the notification clears
     * itself and uses the default sound.
     */
    private void sendNotification() {
        if (getBackActivity() == null) {
            return;
        }

        Intent notificationIntent = new Intent(getBackActivity(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getBackActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        currentNotificationID++;
        int notificationId = currentNotificationID;
        // When the counter reaches 2147483646 that post uses id 0; the counter itself keeps
        // rising.
        if (notificationId == 2147483646) {
            notificationId = 0;
        }
        // Send the notification.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * The check-in notification is on unless "pref_notif_checkin" is set to false; the previous
     * one is cancelled before posting.
     */
    private void setDataForSimpleNotification() {
        Boolean enabled = PreferenceManager.getDefaultSharedPreferences(getBackActivity())
                .getBoolean("pref_notif_checkin", true);

        if (enabled) {
            notificationBuilder = new NotificationCompat.Builder(getBackActivity())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle("FREE BitCoins Waiting").setContentText("Check-in to get your free bitcoins :)");

            notificationManager.cancel(currentNotificationID);
            sendNotification();
        }
    }

    /**
     * With "pref_notif_daily" on, sets a repeating wake-up alarm to AlarmReceiver first firing in
     * 24 hours and then daily; the same request code and FLAG_UPDATE_CURRENT make each call
     * replace the earlier alarm, which pushes the first firing back by a day.
     */
    private void sendDailyNotification() {
        Boolean enabled = PreferenceManager.getDefaultSharedPreferences(getBackActivity())
                .getBoolean("pref_notif_daily", true);

        if(!enabled) {
            cancelAlarmManager();
        }  else {
            Intent alarmIntent = new Intent(getBackActivity(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getBackActivity(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getBackActivity().getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DAILY_NOTIFICATION_TIMEOUT, DAILY_NOTIFICATION_TIMEOUT, pendingIntent);

        }
    }

    /**
     * Builds a PendingIntent equal to the one scheduled, which is what lets cancel find the alarm.
     */
    private void cancelAlarmManager() {
        Intent alarmIntent = new Intent(getBackActivity(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBackActivity(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getBackActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void setBackActivity(Activity backActivity) {
        this.backActivity = backActivity;
    }

    /**
     * Prefers the activity the fragment is attached to and falls back to the stored one.
     */
    public Activity getBackActivity() {
        return (getActivity() != null) ? super.getActivity() : backActivity;
    }

    @Override
    public void onAttach(Context activity) {
        System.out.println("onattach " + activity);
        super.onAttach(activity);

        // Keeps the context as fallback activity; the cast needs an Activity context.
        backActivity = (Activity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        isComingBackground = true;
    }

    /**
     * Shows the stored balance, cancels the daily alarm if disabled, and reloads config to rerun
     * the source and maintenance checks; any failure is only printed and the earlier config stays.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateBalanceView(true);

        if (isComingBackground) {
        }
        isComingBackground = false;

        Boolean enabled = PreferenceManager.getDefaultSharedPreferences(getBackActivity())
                .getBoolean("pref_notif_daily", true);

        if(!enabled) {
            cancelAlarmManager();
        }
        try {
            initConfig();
            checkSourceChange();
            checkMaintenance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the coin sound player when it was created.
        if (player != null) {
            player.release();
        }

    }


}
