/*
 * Forwards the screen-on, screen-off and user-present system broadcasts to a single optional
 * ScreenStatusListener. The constructor builds the filter. startListen registers the inner
 * receiver and stopListen unregisters it, so the two calls must be paired: unregistering a
 * receiver that is not registered throws IllegalArgumentException. The listener can be set or
 * replaced at any time, and while it is null, events are dropped.
 */
package ir.bravalia.shafadoc.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ir.bravalia.shafadoc.interfaces.ScreenStatusListener;

public class ScreenStatusController {
	private Context mContext;
	private IntentFilter mScreenStatusFilter = null;
	private ScreenStatusListener mScreenStatusListener = null;		// 屏幕状态回调接口
 
	public ScreenStatusController(Context context) {
		// 保存上下文
		mContext = context;
		mScreenStatusFilter = new IntentFilter();
		mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_ON);		// 开屏
		mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_OFF);	// 锁屏
		mScreenStatusFilter.addAction(Intent.ACTION_USER_PRESENT);	// 解锁
	}
 
	/** 注册屏幕状态回调函数 */
	public void setScreenStatusListener(ScreenStatusListener listener) {
		mScreenStatusListener = listener;
	}
 
	/** 开始监听屏幕状态 */
	public void startListen() {
		if (mContext != null) {
			// Registers at runtime with the stored context, so events arrive only between
			// startListen and stopListen.
			mContext.registerReceiver(mScreenStatusReceiver, mScreenStatusFilter);
		}
	}
 
	/** 停止监听屏幕状态 */
	public void stopListen() {
		if (mContext != null) {
			mContext.unregisterReceiver(mScreenStatusReceiver);
		}
	}
 
	/** 屏幕状态监听 */
	private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored, and each callback is skipped while no listener is set.
			String action = intent.getAction();
 
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// 开屏
				if (null != mScreenStatusListener) {
					mScreenStatusListener.onScreenOn();
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// 锁屏
				if (null != mScreenStatusListener) {
					mScreenStatusListener.onScreenOff();
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// 解锁
				if (null != mScreenStatusListener) {
					mScreenStatusListener.userPresent();
				}
			}
		}
	};
}
