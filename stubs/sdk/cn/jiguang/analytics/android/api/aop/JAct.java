/*
 * Stand-in for the SDK's replacement superclass of android.app.Activity, which the transform
 * puts in place of Activity (Constant.FRAGMENT_ACTIVITY_MAP).
 */
package cn.jiguang.analytics.android.api.aop;

import android.app.Activity;

public class JAct extends Activity {
}
