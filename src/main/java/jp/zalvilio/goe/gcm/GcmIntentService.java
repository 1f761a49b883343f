/*
 * Turns an incoming push message's extras into a status-bar notification unless the app's own
 * process is in the foreground. onHandleIntent first checks the static push flag in GOEUnityGCM.
 * It then copies the extras into a JSONObject, reads each field with its own fallback, calls
 * showNotification and optionally wakes the screen. Both return paths hand the intent to
 * Receiver.completeWakefulIntent.
 */
package jp.zalvilio.goe.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	/**
	 * Keys read from the extras; a missing or unconvertible value falls back to the DEFAULT_
	 * constants, to the title for the ticker, or to PRIORITY_DEFAULT for priority.
	 */
	public final String ID_FIELD = "id";
	public final String TITLE_FIELD = "title";
	public final String MESSAGE_FIELD = "message";
	public final String TICKER_FIELD = "ticker";
	public final String PRIORITY_FIELD = "priority";
	public final String WAKABLE_FIELD = "wakable";
	
	public final int DEFAULT_ID = 0;
	public final String DEFAULT_TITLE = "";
	public final String DEFAULT_MESSAGE = "";
	public final boolean DEFAULT_WAKABLE = true;
	
	public static final String smallIconName = "ic_small_notification";
	public static final String bigIconName = "ic_big_notification";
	
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// push通知が無効な場合は処理しない
    	if (!GOEUnityGCM.isPushEnabled) {
			Receiver.completeWakefulIntent(intent);
			return;
		}
    	
    	// メッセージ解析
        Bundle bundle = intent.getExtras();
        JSONObject json = new JSONObject();
        try {
            // A put that throws ends the copy, leaving later keys out, so their reads below take
            // the defaults.
            for (String key : bundle.keySet()) {
                json.put(key, bundle.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // title取得
        String title;
        try
        {
        	// getString turns non-string values into text, so a numeric title 42 becomes "42";
        	// only an absent key takes the default.
        	title = json.getString(TITLE_FIELD);
        }
        catch (JSONException jsonExp)
        {
        	title = DEFAULT_TITLE;
        }
        // message取得
        String message;
        try
        {
        	message = json.getString(MESSAGE_FIELD);
        }
        catch (JSONException jsonExp)
        {
        	message = DEFAULT_MESSAGE;
        }
        // ticker取得 tickerはtitleを求める場合が多いため指定がない場合はtitle
        String ticker;
        try
        {
        	ticker = json.getString(TICKER_FIELD);
        	// An explicit empty ticker counts as missing: ticker "" with title "Sale" gives ticker
        	// "Sale".
        	if (ticker.equals("")) {
        		ticker = title;
			}
        }
        catch (JSONException jsonExp)
        {
        	ticker = title;
        }
        // id取得
        int id;
        try
        {
        	// getInt also parses numeric strings, so "5" gives id 5. notify replaces an earlier
        	// notification with the same id, so messages without an id all share id 0 and
        	// overwrite each other.
        	id = json.getInt(ID_FIELD);
        }
        catch (JSONException jsonExp)
        {
        	id = DEFAULT_ID;
        }
        // priority取得
        int priority;
        try
        {
        	priority = json.getInt(PRIORITY_FIELD);
        }
        catch (JSONException jsonExp)
        {
        	priority = NotificationCompat.PRIORITY_DEFAULT;
        }
        // wakable取得
        boolean wakable;
        try
        {
        	// Accepts a boolean or the strings "true" or "false" in any case; anything else, such
        	// as "1", falls back to true.
        	wakable = json.getBoolean(WAKABLE_FIELD);
        }
        catch (JSONException jsonExp)
        {
        	wakable = DEFAULT_WAKABLE;
        }
        
        // アプリ起動中は通知自体を発行しない
		if (!isAppRunning()) {
			
			// 通知発行
			showNotification(getApplicationContext(), id, title, message, ticker, priority);
			
			// 画面点灯チェック
			if (wakable) {
				
				// Reached only when a notification was just shown and wakable is true; the locks
				// are taken only if the screen is off.
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				
				// 画面点灯
				if (!pm.isScreenOn()) {
					// Deprecatedでみたいなんだけど、WakeLockを取得しないとKeyguardUnlockできない
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
					// 10秒維持
					wl.acquire(10000);
					
					// CPUも叩き起こす（あえて暗い画面でも動かし続けなくてもいいからPARTIAL_WAKE_LOCKで）
					PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CpuLock");
					// Both locks use a 10000 ms timeout and are not released here, so each expires
					// after ten seconds.
					wl_cpu.acquire(10000);
				}
			}
		}

        Receiver.completeWakefulIntent(intent);
    }
    
    /**
     * Uses only its parameters, no service state, and does nothing when the notification service
     * is unavailable.
     */
    public static void showNotification(Context context, int id, String title, String message, String ticker, int priority)
    {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	if (notificationManager != null) {
			// ステータスバーに表示するタイトル、内容
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(ticker)
					.setPriority(priority)
					.setAutoCancel(true);
			
			Resources res = context.getResources();
			
			// 小アイコン( アルファチャンネルのみが有効。白で描画されるはず )
			builder.setSmallIcon(res.getIdentifier(smallIconName, "drawable", context.getPackageName()));
			
			// 大アイコン ( nullの場合はarrowが表示されるっぽい。）
			int resID = res.getIdentifier(bigIconName, "drawable", context.getPackageName());
			// getIdentifier returns 0 for a missing drawable, decodeResource then yields null, and
			// the large icon is left out.
			Bitmap largeIcon = BitmapFactory.decodeResource(res,resID);
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);	
			}
			
			// 起動時に飛ぶアクティビティのインテント
			// アプリのランチャーアクティビティを取得
			PackageManager packageManager = context.getPackageManager();
			// Tapping the notification opens this package's launcher activity.
			Intent notificationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
			// FLAG_ACTIVITY_NEW_TASK : タスク作り直し
			// FLAG_ACTIVITY_CLEAR_TOP : ActivityStack内の指定のアクティビティより上にあるアクティビティを破棄
			// FLAG_ACTIVITY_SINGLE_TOP : 既に起動中のアクティビティがあれば、それの上部にinstanceを配置
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// 新しくActivityを立てる必要があるので上で取得したインテントに対して更にインテントを生成する
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			// Request code 0 and flags 0 give every notification an equal PendingIntent, so each
			// tap opens the same launcher intent whichever message it came from.
			builder.setContentIntent(contentIntent);
			
			// 上で組み立てた情報で通知を発行
			notificationManager.notify(id, builder.build());
		}
    }
    
    /**
     * Returns true only when a process named after this package has IMPORTANCE_FOREGROUND; a
     * background or absent process returns false, so the notification is still shown.
     */
    private boolean isAppRunning() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> raProcessInfoList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo rapInfo : raProcessInfoList) {
            if (rapInfo.processName.equals( getPackageName() )) {
                if(rapInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return true;
                }
            }
        }
        return false;
   } 
}
