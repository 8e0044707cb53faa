/*
 * Holds the plugin's global configuration as public static fields and fills its lookup tables
 * once, in the static initializer, when the class is first loaded. The tables map Android base
 * classes to replacement class names, method names to per-class replacement names, and callback
 * signatures to HookCmd entries. Two tables of classes to patch are each paired with a list of the
 * same classes as slash-separated .class paths. Every field is public and non-final, so any code
 * can change them, and each change is seen by every later reader in the same class loader.
 */
package cn.jiguang.analytics.plugin;

import java.io.File;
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
    public static List<File> android_boot_classpath = null;
    public static int sdkApiLevel  = 21;

    public static String appApplicationId = "";
    /**
     * SDK_VER and PLUGIN_VER are strings, while PLUGIN_VER_CODE and AOP_BIND_VER are the integers
     * the static block below copies into injected fields.
     */
    public static String SDK_VER = "2.1.0";
    public static String PLUGIN_VER = "2.1.0-a3";
    public static int PLUGIN_VER_CODE = 210;
    public static int AOP_BIND_VER = 3;
    public static String SDK_FILE_NAME = "janalytics-sdk.jar";
    /**
     * Keys are fully qualified base classes from the platform, support and androidx libraries, and
     * each maps to its own class name in the SDK's aop package.
     */
    public static Map<String, String> FRAGMENT_ACTIVITY_MAP = new HashMap<>();
    /**
     * The outer key is a method name and the inner map goes from the declaring class name to a
     * replacement name; for example, show on android.widget.Toast maps to showToast.
     */
    public static Map<String,Map<String,String>> REPLACE_CLASS_METHOD_MAP  = new HashMap<>();
    public static final String JANALYTICS_PLUGIN_SDK_INTERFACE = "cn.jiguang.analytics.android.api.aop.JMMIAgent";
    /**
     * Entries are told apart by method name plus parameter types, so several may share a name, as
     * onClick and onDismiss do.
     */
    public static List<HookCmd> HOOK_METHOD_LIST = new ArrayList<>();
    public static List<String> ADD_FIELD_LIST = new ArrayList<>();
    /**
     * Keyed by dotted class name; each list holds the fields to add to that class.
     */
    public static Map<String, List<InjectField>> ADD_FIELD_MAP = new HashMap<>();
    public static Map<String, List<AddHookCmd>> ADD_INSERT_METHOD = new HashMap<>();
    /**
     * Keyed by dotted binary class name, where $ marks a nested class;
     * ANDROID_SPECIFIED_CLASS_FILE_PATH_LIST lists the same classes in .class path form.
     */
    public static Map<String, List<HookCmd>> ANDRIOD_SPECIFIED_CLASS = new HashMap<>();
    public static List<String> ANDROID_SPECIFIED_CLASS_FILE_PATH_LIST = new ArrayList<>();
    static {
        // One list instance is shared by both TabView keys, so adding to it through either key
        // changes both; the empty parameter array matches the no-argument performClick.
        List<HookCmd> hookCmdList = new ArrayList<>();
        hookCmdList.add(new HookCmd(true, false, "performClick", "performClickTabLayoutTabView", new String[]{}));
        ANDRIOD_SPECIFIED_CLASS.put("android.support.design.widget.TabLayout$TabView", hookCmdList);
        ANDRIOD_SPECIFIED_CLASS.put("com.google.android.material.tabs.TabLayout$TabView", hookCmdList);

        // Slash-separated counterparts of the two keys above, with .class appended; keep both
        // tables in step.
        ANDROID_SPECIFIED_CLASS_FILE_PATH_LIST.add("android/support/design/widget/TabLayout$TabView.class");
        ANDROID_SPECIFIED_CLASS_FILE_PATH_LIST.add("com/google/android/material/tabs/TabLayout$TabView.class");

        FRAGMENT_ACTIVITY_MAP.put("android.app.Activity","cn.jiguang.analytics.android.api.aop.JAct");
        FRAGMENT_ACTIVITY_MAP.put("android.app.ListActivity","cn.jiguang.analytics.android.api.aop.JListAct");
        FRAGMENT_ACTIVITY_MAP.put("android.preference.PreferenceActivity","cn.jiguang.analytics.android.api.aop.JPrefAct");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.FragmentActivity","cn.jiguang.analytics.android.api.aop.JFragAct");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v7.app.AppCompatActivity","cn.jiguang.analytics.android.api.aop.JACAct");
        FRAGMENT_ACTIVITY_MAP.put("androidx.appcompat.app.AppCompatActivity","cn.jiguang.analytics.android.api.aop.JACActAx");
        FRAGMENT_ACTIVITY_MAP.put("androidx.fragment.app.FragmentActivity","cn.jiguang.analytics.android.api.aop.JFragActAx");
        FRAGMENT_ACTIVITY_MAP.put("android.app.Fragment","cn.jiguang.analytics.android.api.aop.JFrag");
        FRAGMENT_ACTIVITY_MAP.put("android.app.DialogFragment","cn.jiguang.analytics.android.api.aop.JDlgFrag");
        FRAGMENT_ACTIVITY_MAP.put("androidx.fragment.app.DialogFragment","cn.jiguang.analytics.android.api.aop.JDlgFragAx");
        FRAGMENT_ACTIVITY_MAP.put("android.app.ListFragment","cn.jiguang.analytics.android.api.aop.JListFrag");
        FRAGMENT_ACTIVITY_MAP.put("android.preference.PreferenceFragment","cn.jiguang.analytics.android.api.aop.JPrefFrag");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.Fragment","cn.jiguang.analytics.android.api.aop.JFragV4");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.DialogFragment","cn.jiguang.analytics.android.api.aop.JDlgFragV4");
        FRAGMENT_ACTIVITY_MAP.put("android.support.v4.app.ListFragment","cn.jiguang.analytics.android.api.aop.JListFragV4");
        FRAGMENT_ACTIVITY_MAP.put("androidx.fragment.app.Fragment","cn.jiguang.analytics.android.api.aop.JFragAx");

        // Classes whose show call gets its own replacement name; the dialog fragment classes
        // appear here as well as in FRAGMENT_ACTIVITY_MAP.
        Map<String,String> showHookMap = new HashMap<>();

        showHookMap.put("android.widget.Toast","showToast");
        showHookMap.put("android.widget.PopupMenu","showPopupMenu");
        showHookMap.put("androidx.appcompat.widget.PopupMenu","showPopupMenuAnx");
        showHookMap.put("android.support.v7.widget.PopupMenu","showPopupMenuV7");
        showHookMap.put("android.app.Dialog","showDialog");
        showHookMap.put("android.app.AlertDialog","showAlertDialog");
        showHookMap.put("android.support.v7.app.AlertDialog","showAlertDialogv7");
        showHookMap.put("androidx.appcompat.app.AlertDialog","showAlertDialogAnx");
        showHookMap.put("android.app.AlertDialog$Builder","showAlertDialogBuilder");
        showHookMap.put("android.support.v7.app.AlertDialog$Builder","showAlertDialogBuilderV7");
        showHookMap.put("androidx.appcompat.app.AlertDialog$Builder","showAlertDialogBuilderAnx");
        showHookMap.put("android.app.DialogFragment","showDialogFragment");
        showHookMap.put("android.support.v4.app.DialogFragment","showDialogFragmentV4");
        showHookMap.put("androidx.fragment.app.DialogFragment","showDialogFragmentAnx");

        REPLACE_CLASS_METHOD_MAP.put("show",showHookMap);

        // Each remaining method name gets a map of its own, even when only one class is listed.
        Map<String,String> showAsDropDownHookMap = new HashMap<>();
        showAsDropDownHookMap.put("android.widget.PopupWindow","showAsDropDown");
        REPLACE_CLASS_METHOD_MAP.put("showAsDropDown",showAsDropDownHookMap);

        Map<String,String> showAtLocationHookMap = new HashMap<>();
        showAtLocationHookMap.put("android.widget.PopupWindow","showAtLocation");
        REPLACE_CLASS_METHOD_MAP.put("showAtLocation",showAtLocationHookMap);

        Map<String,String> setWebChromeClientHookMap = new HashMap<>();
        setWebChromeClientHookMap.put("android.webkit.WebView","setWebChromeClient");
        REPLACE_CLASS_METHOD_MAP.put("setWebChromeClient",setWebChromeClientHookMap);

        Map<String,String> loadUrlHookMap = new HashMap<>();
        loadUrlHookMap.put("android.webkit.WebView","loadUrl");
        REPLACE_CLASS_METHOD_MAP.put("loadUrl",loadUrlHookMap);

        // addTab maps TabHost and each FragmentTabHost variant to a separate name.
        Map<String,String> addTabSpecHookMap = new HashMap<>();
        addTabSpecHookMap.put("android.widget.TabHost","addTabTabSpec");//android.widget.TabHost#addTab(android.widget.TabHost$TabSpec)
        addTabSpecHookMap.put("android.support.v4.app.FragmentTabHost","addTabTabSpecV4");
        addTabSpecHookMap.put("android.support.v13.app.FragmentTabHost","addTabTabSpecV13");
        addTabSpecHookMap.put("androidx.fragment.app.FragmentTabHost","addTabTabSpecAnx");
        addTabSpecHookMap.put("androidx.legacy.app.FragmentTabHost","addTabTabSpecAnxL");
        REPLACE_CLASS_METHOD_MAP.put("addTab",addTabSpecHookMap);


        // Arguments are insertBefore, needReturnArg, methodName, insertMethodName and parameter
        // types. Void callbacks use true/false, while the callbacks whose Android signatures
        // return boolean (onOptionsItemSelected, onMenuItemClick, onGroupClick, onChildClick,
        // onCreateOptionsMenu) use false/true.
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onClick", "onClick", new String[]{"android.view.View"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onClick", "onClick", new String[]{"android.content.DialogInterface", "int"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onItemClick", "onItemClick", new String[]{"android.widget.AdapterView", "android.view.View", "int", "long"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onItemSelected", "onItemSelected", new String[]{"android.widget.AdapterView", "android.view.View", "int", "long"}));
        HOOK_METHOD_LIST.add(new HookCmd(false, true, "onOptionsItemSelected", "onOptionsItemSelected", new String[]{"android.view.MenuItem"}));
        HOOK_METHOD_LIST.add(new HookCmd(false, true, "onMenuItemClick", "onMenuItemClick", new String[]{"android.view.MenuItem"}));
        HOOK_METHOD_LIST.add(new HookCmd(false, true, "onGroupClick", "onGroupClick", new String[]{"android.widget.ExpandableListView", "android.view.View","int","long"}));
        HOOK_METHOD_LIST.add(new HookCmd(false, true, "onChildClick", "onChildClick", new String[]{"android.widget.ExpandableListView", "android.view.View","int","int","long"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onCheckedChanged", "onCheckedChanged", new String[]{"android.widget.CompoundButton","boolean"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onCheckedChanged", "onCheckedChanged", new String[]{"android.widget.RadioGroup","int"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onRatingChanged", "onRatingChanged", new String[]{"android.widget.RatingBar","float","boolean"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onProgressChanged", "onProgressChanged", new String[]{"android.widget.SeekBar","int","boolean"}));
        // onDismiss appears five times with different insert names, told apart only by parameter
        // types; the empty array in the last entry matches a no-argument onDismiss.
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onDismiss", "onDismissDialog", new String[]{"android.content.DialogInterface"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onDismiss", "onDismissPopupMenu", new String[]{"android.widget.PopupMenu"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onDismiss", "onDismissPopupMenuv7", new String[]{"android.support.v7.widget.PopupMenu"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onDismiss", "onDismissPopupMenuAnx", new String[]{"androidx.appcompat.widget.PopupMenu"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onDismiss", "onDismissPopupWindow", new String[]{}));
        HOOK_METHOD_LIST.add(new HookCmd(false, true, "onCreateOptionsMenu", "onCreateOptionsMenu", new String[]{"android.view.Menu"}));
        HOOK_METHOD_LIST.add(new HookCmd(true, false, "onLocationChanged", "onLocationChanged", new String[]{"android.location.Location"}));

        // Initializer.constant captures the int value now, so later changes to PLUGIN_VER_CODE or
        // AOP_BIND_VER leave these fields unchanged; with the values above, they are 210 and 3.
        List<InjectField> addFieldList = new LinkedList<>();
        addFieldList.add(new InjectField(CtClass.intType, "PLUGIN_VER", Modifier.PRIVATE | Modifier.STATIC, CtField.Initializer.constant(PLUGIN_VER_CODE)));
        addFieldList.add(new InjectField(CtClass.intType, "AOP_BIND_VER", Modifier.PRIVATE | Modifier.STATIC, CtField.Initializer.constant(AOP_BIND_VER)));
        ADD_FIELD_MAP.put("cn.jiguang.analytics.android.api.JAnalyticsInterface",addFieldList);

        // Path form of the ADD_FIELD_MAP key above; the two must name the same class.
        ADD_FIELD_LIST.add("cn/jiguang/analytics/android/api/JAnalyticsInterface.class");

    }
}
