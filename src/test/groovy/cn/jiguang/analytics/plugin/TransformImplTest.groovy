/*
 * Checks what the app module's transform does to the example inputs: Constant values read from the
 * project, every input written to its output location, listener and framework calls routed through
 * JMMIAgent, MainActivity's superclass swapped to JAct, two static fields added to
 * JAnalyticsInterface, and other classes left byte-identical. Most tests read TestSupport's
 * shared, lazily transformed output; the first runs a transform of its own, and another runs one
 * into a location that cannot be written.
 */
package cn.jiguang.analytics.plugin

import static cn.jiguang.analytics.plugin.TestSupport.AGENT
import static cn.jiguang.analytics.plugin.TestSupport.calls
import static cn.jiguang.analytics.plugin.TestSupport.input
import static cn.jiguang.analytics.plugin.TestSupport.output
import static org.junit.Assert.*

import cn.jiguang.analytics.example.HostExample
import cn.jiguang.analytics.plugin.util.MyInject

import java.lang.reflect.Field
import java.lang.reflect.Modifier

import org.apache.commons.codec.digest.DigestUtils
import org.junit.Test

class TransformImplTest {

    @Test
    void transformReadsTheAppSettingsAndWritesEveryInput() {
        // The expected values are HostExample.project's defaults: applicationId com.example.app,
        // apiLevel 30, and the android jar's folder and path.
        File out = TestSupport.transform()
        assertEquals('com.example.app', Constant.appApplicationId)
        assertEquals(30, Constant.sdkApiLevel)
        assertEquals(HostExample.ANDROID_JAR.parent, Constant.android_sdk_path)
        assertEquals([HostExample.ANDROID_JAR], Constant.android_boot_classpath)

        assertEquals(HostExample.classes(HostExample.SAMPLE_DIR).keySet(), HostExample.classes(new File(out, 'dirs/sample')).keySet())
        [HostExample.SDK_JAR, HostExample.DESIGN_JAR].each { File jar ->
            File landed = new File(out, "jars/${jar.name - '.jar'}_${DigestUtils.md5Hex(jar.absolutePath)}.jar")
            assertEquals(HostExample.classes(jar).keySet(), HostExample.classes(landed).keySet())
        }
    }

    @Test
    void aCopyThatFailsFailsTheTransform() {
        List registered = []
        new PluginImpl().apply(HostExample.project(true, registered))
        // a plain file where the output folder should be, so no input can be copied under it
        File out = new File(TestSupport.newDir(), 'out')
        out.text = ''
        try {
            // Two runs, one with only the directory and one with only a jar; each must throw
            // because the output location is a file.
            [[[HostExample.SAMPLE_DIR], []], [[], [HostExample.SDK_JAR]]].each { List dirs, List jars ->
                try {
                    registered[0].transform(HostExample.invocation(dirs, jars, out))
                    fail("transform of $dirs $jars succeeded")
                } catch (Exception expected) {
                }
            }
        } finally {
            // Cleared even when an assertion fails, as MyInjectTest does after each test.
            MyInject.clear()
        }
    }

    @Test
    void listenerMethodsCallTheAgentBeforeOrAfterTheirBody() {
        // The agent hook comes first and takes an Object ahead of the listener's own parameters.
        assertEquals("${AGENT}.onItemClick(Ljava/lang/Object;Landroid/widget/AdapterView;Landroid/view/View;IJ)V".toString(),
                calls(output('com.example.app.ItemClickListener'), 'onItemClick')[0])
        assertEquals("${AGENT}.onClick(Ljava/lang/Object;Landroid/view/View;)V".toString(),
                calls(output('com.example.app.MainActivity'), 'onClick')[0])
        // an after-hook that is handed the method's result ($_)
        assertEquals("${AGENT}.onOptionsItemSelected(Ljava/lang/Object;ZLandroid/view/MenuItem;)V".toString(),
                calls(output('com.example.app.MainActivity'), 'onOptionsItemSelected')[-1])
    }

    @Test
    void frameworkCallsGoThroughTheAgentAlsoForASubclass() {
        def activity = output('com.example.app.MainActivity')
        // Full call list: the agent's onClick hook, the original makeText, then Toast.show
        // replaced by a static agent call that takes the Toast.
        assertEquals(["${AGENT}.onClick(Ljava/lang/Object;Landroid/view/View;)V", 'android.widget.Toast.makeText(Landroid/content/Context;Ljava/lang/CharSequence;I)Landroid/widget/Toast;',
                      "${AGENT}.showToast(Landroid/widget/Toast;)V"]*.toString(), calls(activity, 'onClick'))
        assertTrue(calls(activity, 'onOptionsItemSelected').contains("${AGENT}.loadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V".toString()))
        // \$ escapes the nested-class separator inside a GString.
        assertTrue(calls(activity, 'addTab').contains("${AGENT}.addTabTabSpec(Landroid/widget/TabHost;Landroid/widget/TabHost\$TabSpec;)V".toString()))
        List<String> dialogs = calls(activity, 'showDialogs')
        assertTrue(dialogs.contains("${AGENT}.showAlertDialogBuilder(Landroid/app/AlertDialog\$Builder;)Landroid/app/AlertDialog;".toString()))
        // SampleDialog declares its own show(); it is matched as a subclass of android.app.Dialog
        assertTrue(dialogs.contains("${AGENT}.showDialog(Landroid/app/Dialog;)V".toString()))
        // No direct show() call is left on either dialog type.
        assertFalse(dialogs.any { it.startsWith('com.example.app.SampleDialog.show') || it.startsWith('android.app.AlertDialog$Builder.show') })
    }

    @Test
    void activitySuperclassIsSwapped() {
        def activity = output('com.example.app.MainActivity')
        assertEquals('cn.jiguang.analytics.android.api.aop.JAct', activity.classFile2.superclass)
        // the constructor now calls the new superclass's constructor
        assertTrue(activity.classFile2.constPool.getClassNames().contains('cn/jiguang/analytics/android/api/aop/JAct'))
        // SampleDialog extends Dialog, not an Activity, so it keeps its superclass.
        assertEquals('android.app.Dialog', output('com.example.app.SampleDialog').classFile2.superclass)
    }

    @Test
    void sdkClassGetsTheVersionFieldsAndOtherSdkClassesStayAsTheyWere() {
        // A loader with a null parent sees only the output jars, so the checked class is the
        // transformed one and not a copy elsewhere on the test classpath.
        URL[] jars = new File(TestSupport.transformed, 'jars').listFiles()*.toURI()*.toURL()
        Class loaded = new URLClassLoader(jars, (ClassLoader) null).loadClass('cn.jiguang.analytics.android.api.JAnalyticsInterface')
        [PLUGIN_VER: 210, AOP_BIND_VER: 3].each { name, value ->
            Field field = loaded.getDeclaredField(name)
            // Exactly private static, without final.
            assertEquals(Modifier.PRIVATE | Modifier.STATIC, field.modifiers)
            field.accessible = true
            assertEquals(value, field.get(null))
        }
        ['cn.jiguang.analytics.android.api.aop.JMMIAgent', 'cn.jiguang.analytics.android.api.aop.JAct'].each {
            // Agent classes must come out byte-for-byte as they went in.
            assertArrayEquals(input(it).toBytecode(), output(it).toBytecode())
        }
    }

    @Test
    void tabViewPerformClickIsHooked() {
        // The TabView hook runs before the call to LinearLayout.performClick, and TabLayout itself
        // is unchanged.
        assertEquals(["${AGENT}.performClickTabLayoutTabView(Ljava/lang/Object;)V", 'android.widget.LinearLayout.performClick()Z']*.toString(),
                calls(output('android.support.design.widget.TabLayout$TabView'), 'performClick'))
        assertArrayEquals(input('android.support.design.widget.TabLayout').toBytecode(), output('android.support.design.widget.TabLayout').toBytecode())
    }
}
