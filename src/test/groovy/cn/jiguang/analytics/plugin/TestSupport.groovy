/*
 * Test helpers over HostExample: run the app module's transform on the example inputs into a fresh
 * temp directory, look classes up by name, list a method's calls with descriptors, and capture
 * stderr.
 */
package cn.jiguang.analytics.plugin

import cn.jiguang.analytics.example.HostExample

import javassist.CtClass
import javassist.CtMethod
import javassist.expr.ExprEditor
import javassist.expr.MethodCall

import java.nio.file.Files

/** Runs the registered transform once on the example inputs and reads its output back. */
class TestSupport {

    static final String AGENT = 'cn.jiguang.analytics.android.api.aop.JMMIAgent'

    static File newDir() {
        return Files.createTempDirectory('plugin-test').toFile()
    }

    /**
     * Runs transform() once, on first access, and every test reading this field shares that
     * output; calling transform() directly always runs anew.
     */
    @Lazy
    static File transformed = { transform() }()

    static File transform() {
        List registered = []
        new PluginImpl().apply(HostExample.project(true, registered))
        File out = newDir()
        registered[0].transform(HostExample.invocation([HostExample.SAMPLE_DIR], [HostExample.SDK_JAR, HostExample.DESIGN_JAR], out))
        return out
    }

    static CtClass output(String name) {
        // Rescans the whole transformed output on each call.
        return HostExample.load(HostExample.classes(transformed)[name])
    }

    static CtClass input(String name) {
        return HostExample.load([HostExample.SAMPLE_DIR, HostExample.SDK_JAR, HostExample.DESIGN_JAR].collectEntries { HostExample.classes(it) }[name])
    }

    /** Calls in a method's body, in order, as Class.method(descriptor). */
    static List<String> calls(CtClass type, String method) {
        List<String> calls = []
        // Takes the first method of that name, so of overloads only one is read; the method must
        // exist.
        CtMethod ctMethod = type.declaredMethods.find { it.name == method }
        ctMethod.instrument(new ExprEditor() {
            @Override
            void edit(MethodCall call) {
                calls << "${call.className}.${call.methodName}${call.signature}".toString()
            }
        })
        return calls
    }

    static String stderrOf(Closure action) {
        PrintStream old = System.err
        def bytes = new ByteArrayOutputStream()
        // Autoflush so each print reaches the buffer; the finally restores stderr even when the
        // action throws, and then nothing is returned.
        System.err = new PrintStream(bytes, true)
        try {
            action()
        } finally {
            System.err = old
        }
        return bytes.toString()
    }
}
