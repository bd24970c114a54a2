package com.fenlarix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmerio.AppUtilManager;
import com.evmerio.InstallReferrer.PlayStoreInstallReferrerImpl;
import com.evmerio.utils.GetGAIDTask;

import java.util.Date;

/**
 * Process-wide singleton holding the launching Activity and the game user id; init runs the
 * first-launch steps.
 */
public class AppLaunch {
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";

    private static volatile AppLaunch Instance;

    /**
     * Double-checked locking: the volatile field means a thread that sees a non-null Instance also
     * sees it fully constructed.
     */
    public static AppLaunch getInstance() {
        if (Instance == null) {
            synchronized (AppLaunch.class) {
                if (Instance == null) {
                    Instance = new AppLaunch();
                }
            }
        }
        return Instance;
    }

    private Activity mActivity;

    public Activity getActivity() {
        return mActivity;
    }

    public void init(Activity activity) {
        mActivity = activity;
        AppUtilManager.getInstance().init(mActivity);
        try {
            new GetGAIDTask().execute();
            // The FIRST_LAUNCH key is written before the install referrer starts, so later
            // launches skip initGIR.
            if(isFirstLaunch(mActivity)){
                setFirstLaunch(mActivity);
                initGIR();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String m_userGameUid = "";
    public void SetGameUid(String gameUid)
    {
        m_userGameUid = gameUid;
    }

    public String GetGameUid()
    {
        return m_userGameUid;
    }

    private void initGIR(){
        new PlayStoreInstallReferrerImpl().start(getActivity());
    }

    /**
     * 设置第一次启动全部流程只执行一次
     */
    private static void setFirstLaunch(Context context) {
        // Stores the first-launch time in milliseconds; an existing value is never overwritten.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (!preferences.contains(FIRST_LAUNCH)) {
            preferences.edit().putLong(FIRST_LAUNCH, new Date().getTime()).apply();
        }
    }

    /**
     * 是否第一次启动
     *
     * @return true:是  false:不是，非初次启动
     */
    public static boolean isFirstLaunch(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains(FIRST_LAUNCH);
    }
}
