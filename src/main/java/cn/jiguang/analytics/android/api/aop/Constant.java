/*
 * Holds the static lookup tables for a bytecode plugin that works through javassist. There are
 * four groups of tables. The first maps Android framework superclasses to class names in this
 * package. The second maps call names and owner classes to replacement method names. The third
 * lists listener methods as HookCmd entries. The fourth describes int fields to add to one class.
 * The static blocks run once, top to bottom, when the class is first initialized. Every field
 * except the interface name is public, static and non-final, so any caller can change these tables
 * after that.
 */
package cn.jiguang.analytics.android.api.aop;

import cn.jiguang.analytics.plugin.HookCmd;
import cn.jiguang.analytics.plugin.InjectField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;

public class Constant {

    public static String android_sdk_path = "";
    /**
     * The default API level is 21. Nothing in the shown code changes it.
     */
    public static int sdkApiLevel = 21;
    public static String appApplicationId = "";

    public static String SDK_VER = "2.0.0";
    public static String PLUGIN_VER = "2.0.0-a3";
    public static int PLUGIN_VER_CODE = 200;
    public static int AOP_BIND_VER = 1;
    public static String SDK_FILE_NAME = "janalytics-sdk.jar";

    /**
     * Keys are fully qualified framework class names, and values are fully qualified class names
     * in this package. A repeated key would silently replace the earlier value.
     */
    public static Map<String, String> FRAGMENT_ACTIVITY_MAP = new HashMap<>();
    /**
     * The outer key is a method name, the inner key is an owner class name, and the inner value is
     * a replacement method name. For example, get("show").get("android.widget.Toast") gives
     * "showToast". get("loadUrl").get("android.widget.Toast") gives null, because that inner map
     * holds only WebView.
     */
    public static Map<String, Map<String, String>> REPLACE_CLASS_METHOD_MAP = new HashMap<>();

    public static final String JANALYTICS_PLUGIN_SDK_INTERFACE = "cn.jiguang.analytics.android.api.aop.JMMIAgent";
    /**
     * Each HookCmd gives the method name twice and its parameter types as plain strings.
     * Primitives are written as "int", "long", "float" or "boolean".
     */
    public static List<HookCmd> HOOK_METHOD_LIST = new ArrayList<>();

    public static List<String> ADD_FIELD_LIST = new ArrayList<>();
    public static Map<String, List<InjectField>> ADD_FIELD_MAP = new HashMap<>();

    static {
        FRAGMENT_ACTIVITY_MAP.put("android.app.Activity", "cn.jiguang.analytics.android.api.aop.JAct");
        FRAGMENT_ACTIVITY_MAP.put("android.app.ListActivity", "cn.jiguang.analytics.android.api.aop.JListAct");
        FRAGMENT_ACTIVITY_MAP.put("android.preference.PreferenceActivity", "cn.jiguang.analytics.android.api.aop.JPrefAct");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.FragmentActivity", "cn.jiguang.analytics.android.api.aop.JFragAct");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v7.app.AppCompatActivity", "cn.jiguang.analytics.android.api.aop.JACAct");

        FRAGMENT_ACTIVITY_MAP.put("android.app.Fragment", "cn.jiguang.analytics.android.api.aop.JFrag");
        FRAGMENT_ACTIVITY_MAP.put("android.app.DialogFragment", "cn.jiguang.analytics.android.api.aop.JDlgFrag");
        FRAGMENT_ACTIVITY_MAP.put("android.app.ListFragment", "cn.jiguang.analytics.android.api.aop.JListFrag");
        FRAGMENT_ACTIVITY_MAP.put("android.preference.PreferenceFragment", "cn.jiguang.analytics.android.api.aop.JPrefFrag");

        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.Fragment", "cn.jiguang.analytics.android.api.aop.JFragV4");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.DialogFragment", "cn.jiguang.analytics.android.api.aop.JDlgFragV4");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.ListFragment", "cn.jiguang.analytics.android.api.aop.JListFragV4");
    }

    static {
        // A new HashMap is assigned before each outer put. Reusing one map would make every method
        // key share the same inner entries.
        Map<String, String> tempMap = new HashMap<>();

        tempMap.put("android.widget.Toast", "showToast");
        tempMap.put("android.widget.PopupMenu", "showPopupMenu");
        tempMap.put("android.app.Dialog", "showDialog");
        // The nested class uses the binary "$" form, not a dot.
        tempMap.put("android.app.AlertDialog$Builder", "showAlertDialogBuilder");
        tempMap.put("android.app.DialogFragment", "showDialogFragment");
        tempMap.put("android.support.v4.app.DialogFragment", "showDialogFragmentV4");
        REPLACE_CLASS_METHOD_MAP.put("show", tempMap);

        tempMap = new HashMap<>();
        // PopupWindow appears under two method keys, and each key has its own one-entry map.
        tempMap.put("android.widget.PopupWindow", "showAsDropDown");
        REPLACE_CLASS_METHOD_MAP.put("showAsDropDown", tempMap);

        tempMap = new HashMap<>();
        tempMap.put("android.widget.PopupWindow", "showAtLocation");
        REPLACE_CLASS_METHOD_MAP.put("showAtLocation", tempMap);

        tempMap = new HashMap<>();
        tempMap.put("android.webkit.WebView", "setWebChromeClient");
        REPLACE_CLASS_METHOD_MAP.put("setWebChromeClient", tempMap);

        tempMap = new HashMap<>();
        tempMap.put("android.webkit.WebView", "loadUrl");
        REPLACE_CLASS_METHOD_MAP.put("loadUrl", tempMap);
    }

    static {
        // android.view.View$OnClickListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onClick", "onClick", new String[]{"android.view.View"}));
        // android.content.DialogInterface$OnClickListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onClick", "onClick", new String[]{"android.content.DialogInterface", "int"}));
        // android.widget.AdapterView$OnItemClickListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onItemClick", "onItemClick", new String[]{"android.widget.AdapterView", "android.view.View", "int", "long"}));
        // android.app.Activity#onOptionsItemSelected
        HOOK_METHOD_LIST.add(new HookCmd(true, true, false, "onOptionsItemSelected", "onOptionsItemSelected", new String[]{"android.view.MenuItem"}));
        // android.widget.PopupMenu.OnMenuItemClickListener
        HOOK_METHOD_LIST.add(new HookCmd(true, true, false, "onMenuItemClick", "onMenuItemClick", new String[]{"android.view.MenuItem"}));
        // android.widget.CompoundButton.OnCheckedChangeListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onCheckedChanged", "onCheckedChanged", new String[]{"android.widget.CompoundButton", "boolean"}));
        // android.widget.RadioGroup.OnCheckedChangeListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onCheckedChanged", "onCheckedChanged", new String[]{"android.widget.RadioGroup", "int"}));
        // android.widget.RatingBar.OnRatingBarChangeListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onRatingChanged", "onRatingChanged", new String[]{"android.widget.RatingBar", "float", "boolean"}));
        // android.widget.SeekBar.OnSeekBarChangeListener
        HOOK_METHOD_LIST.add(new HookCmd(true, false, false, "onProgressChanged", "onProgressChanged", new String[]{"android.widget.SeekBar", "int", "boolean"}));
        // android.location.LocationListener
        HOOK_METHOD_LIST.add(new HookCmd(true, true, false, "onLocationChanged", "onLocationChanged", new String[]{"android.location.Location"}));
    }

    static {
        List<InjectField> injectFields = new LinkedList<>();
        // PRIVATE | STATIC combines the two modifier bits. The constant initializer sets the field
        // to the int 200, not to the string PLUGIN_VER.
        injectFields.add(new InjectField(CtClass.intType, "PLUGIN_VER", Modifier.PRIVATE | Modifier.STATIC, CtField.Initializer.constant(PLUGIN_VER_CODE)));
        injectFields.add(new InjectField(CtClass.intType, "AOP_BIND_VER", Modifier.PRIVATE | Modifier.STATIC, CtField.Initializer.constant(AOP_BIND_VER)));
        ADD_FIELD_MAP.put("cn.jiguang.analytics.android.api.JAnalyticsInterface", injectFields);

        ADD_FIELD_LIST.add("cn/jiguang/analytics/android/api/JAnalyticsInterface.class");
    }
}
