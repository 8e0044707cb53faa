/*
 * Stand-in for the analytics SDK's agent: the static members that the transformed app code calls.
 * The hooks (Constant.HOOK_METHOD_LIST, ANDRIOD_SPECIFIED_CLASS) take the hooked object first and
 * record nothing here. The replacements (Constant.REPLACE_CLASS_METHOD_MAP) make the call they
 * replace and return its result; support and androidx classes are not on android.jar, so those
 * calls go through reflection.
 */
package cn.jiguang.analytics.android.api.aop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class JMMIAgent {

    public static void onClick(Object target, View view) {
    }

    public static void onClick(Object target, DialogInterface dialog, int which) {
    }

    public static void onItemClick(Object target, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onItemSelected(Object target, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onOptionsItemSelected(Object target, boolean result, MenuItem item) {
    }

    public static void onMenuItemClick(Object target, boolean result, MenuItem item) {
    }

    public static void onGroupClick(Object target, boolean result, ExpandableListView parent, View view, int groupPosition, long id) {
    }

    public static void onChildClick(Object target, boolean result, ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
    }

    public static void onCheckedChanged(Object target, CompoundButton button, boolean isChecked) {
    }

    public static void onCheckedChanged(Object target, RadioGroup group, int checkedId) {
    }

    public static void onRatingChanged(Object target, RatingBar ratingBar, float rating, boolean fromUser) {
    }

    public static void onProgressChanged(Object target, SeekBar seekBar, int progress, boolean fromUser) {
    }

    public static void onDismissDialog(Object target, DialogInterface dialog) {
    }

    public static void onDismissPopupMenu(Object target, PopupMenu menu) {
    }

    public static void onDismissPopupMenuv7(Object target, Object menu) {
    }

    public static void onDismissPopupMenuAnx(Object target, Object menu) {
    }

    public static void onDismissPopupWindow(Object target) {
    }

    public static void onCreateOptionsMenu(Object target, boolean result, Menu menu) {
    }

    public static void onLocationChanged(Object target, Location location) {
    }

    public static void performClickTabLayoutTabView(Object tabView) {
    }

    public static void showToast(Toast toast) {
        toast.show();
    }

    public static void showPopupMenu(PopupMenu menu) {
        menu.show();
    }

    public static void showPopupMenuAnx(Object menu) {
        call(menu, "show");
    }

    public static void showPopupMenuV7(Object menu) {
        call(menu, "show");
    }

    public static void showDialog(Dialog dialog) {
        dialog.show();
    }

    public static void showAlertDialog(AlertDialog dialog) {
        dialog.show();
    }

    public static void showAlertDialogv7(Object dialog) {
        call(dialog, "show");
    }

    public static void showAlertDialogAnx(Object dialog) {
        call(dialog, "show");
    }

    public static AlertDialog showAlertDialogBuilder(AlertDialog.Builder builder) {
        return builder.show();
    }

    public static Object showAlertDialogBuilderV7(Object builder) {
        return call(builder, "show");
    }

    public static Object showAlertDialogBuilderAnx(Object builder) {
        return call(builder, "show");
    }

    public static void showDialogFragment(DialogFragment fragment, FragmentManager manager, String tag) {
        fragment.show(manager, tag);
    }

    public static int showDialogFragment(DialogFragment fragment, FragmentTransaction transaction, String tag) {
        return fragment.show(transaction, tag);
    }

    public static int showDialogFragmentV4(Object fragment, Object managerOrTransaction, String tag) {
        return backStackId(call(fragment, "show", managerOrTransaction, tag));
    }

    public static int showDialogFragmentAnx(Object fragment, Object managerOrTransaction, String tag) {
        return backStackId(call(fragment, "show", managerOrTransaction, tag));
    }

    public static void showAsDropDown(PopupWindow window, View anchor) {
        window.showAsDropDown(anchor);
    }

    public static void showAsDropDown(PopupWindow window, View anchor, int xoff, int yoff) {
        window.showAsDropDown(anchor, xoff, yoff);
    }

    public static void showAsDropDown(PopupWindow window, View anchor, int xoff, int yoff, int gravity) {
        window.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    public static void showAtLocation(PopupWindow window, View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public static void addTabTabSpec(TabHost host, TabHost.TabSpec spec) {
        host.addTab(spec);
    }

    public static void addTabTabSpecV4(Object host, TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
        call(host, "addTab", spec, fragmentClass, args);
    }

    public static void addTabTabSpecV13(Object host, TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
        call(host, "addTab", spec, fragmentClass, args);
    }

    public static void addTabTabSpecAnx(Object host, TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
        call(host, "addTab", spec, fragmentClass, args);
    }

    public static void addTabTabSpecAnxL(Object host, TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
        call(host, "addTab", spec, fragmentClass, args);
    }

    /** show(FragmentTransaction, String) returns the back stack id; show(FragmentManager, String) returns nothing. */
    private static int backStackId(Object result) {
        return result instanceof Integer ? (Integer) result : -1;
    }

    /** Calls the target's public method of that name whose parameters take these arguments. */
    private static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) {
                continue;
            }
            try {
                return method.invoke(target, args);
            } catch (IllegalArgumentException e) {
                // another overload with the same parameter count
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        throw new IllegalStateException("no method " + name + " on " + target.getClass().getName());
    }
}
