/*
 * Host example: plays the part of the Gradle / Android build that loads the plugin. It applies
 * PluginImpl to a library module and to an app module, runs the transform that the app module
 * registered on the sample app classes and the stubs/ jars (compiled by the build into
 * target/example-in), and prints what changed in each output class.
 * Usage: HostExample <output dir>
 */
package cn.jiguang.analytics.example

import cn.jiguang.analytics.plugin.PluginImpl

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager

import java.util.jar.JarFile

import javassist.ClassPool
import javassist.CtClass
import javassist.expr.ExprEditor
import javassist.expr.MethodCall

import org.gradle.api.Project
import org.gradle.api.invocation.Gradle
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.PluginContainer

/**
 * Relative paths resolved against the working directory; the build must fill target/example-in
 * before main or any test runs.
 */
class HostExample {

    static final File INPUTS = new File('target/example-in')
    static final File SAMPLE_DIR = new File(INPUTS, 'sample')
    static final File SDK_JAR = new File(INPUTS, 'janalytics-sdk.jar')
    static final File DESIGN_JAR = new File(INPUTS, 'design.jar')
    /**
     * The classpath location of android.app.Activity, looked up without initializing the class;
     * project() reports its parent folder as sdkDirectory.
     */
    static final File ANDROID_JAR = new File(Class.forName('android.app.Activity', false, HostExample.classLoader)
            .protectionDomain.codeSource.location.toURI())

    /**
     * Both modules register into one list with the library first, so transforms[0] is the first
     * transform the app module registered; main needs at least one.
     */
    static void main(String[] args) {
        File out = new File(args ? args[0] : 'target/example-out')
        // Cleared so the report lists only classes written by this run.
        out.deleteDir()

        List<Transform> transforms = []
        new PluginImpl().apply(project(false, transforms))
        println "library module: ${transforms.size()} transform(s) registered"

        Project app = project(true, transforms)
        new PluginImpl().apply(app)
        println "app module: transform(s) registered: ${transforms*.name}, analyticsConfig: ${app.extensions.findByName('analyticsConfig')}"

        transforms[0].transform(invocation([SAMPLE_DIR], [SDK_JAR, DESIGN_JAR], out))
        println "transformed into $out:"
        report([SAMPLE_DIR, SDK_JAR, DESIGN_JAR], [out]).each { println it }
    }

    /** The project that the Android build hands to the plugin: an app module or a library module. */
    static Project project(boolean isApp, List<Transform> registered, Map defaultConfig = [applicationId: 'com.example.app', targetSdkVersion: [apiLevel: 30]]) {
        // An Expando, so callers can change these values later through extensions.getByType, as
        // AppInfoUtilsTest does with sdkDirectory; registerTransform appends to the caller's list.
        def android = new Expando(defaultConfig: defaultConfig, sdkDirectory: ANDROID_JAR.parentFile,
                bootClasspath: [ANDROID_JAR], registerTransform: { Transform transform -> registered << transform })
        // Holds what create built so findByName can return it; a name never created gives null.
        Map<String, Object> created = [:]
        // getByType returns the android Expando whatever class is asked for.
        def extensions = [create    : { String name, Class type, Object[] args ->
                                            created[name] = type.newInstance(args) },
                          findByName: { String name -> created[name] },
                          getByType : { Class type -> android }] as ExtensionContainer
        // hasPlugin answers isApp for every plugin id.
        def plugins = [hasPlugin: { Object plugin -> isApp }] as PluginContainer
        def home = new File(System.getProperty('user.home'), '.gradle')
        def gradle = [getGradleHomeDir: { home }, getGradleUserHomeDir: { home }, getGradleVersion: { '6.7.1' }] as Gradle
        // Map coercion implements only these getters; calling any other Project method on the
        // proxy throws UnsupportedOperationException.
        return [getExtensions: { extensions }, getPlugins: { plugins }, getGradle: { gradle }] as Project
    }

    /** A full (not incremental) invocation over class directories and jars, writing under out. */
    static TransformInvocation invocation(List<File> dirs, List<File> jars, File out) {
        def content = [getContentTypes: { TransformManager.CONTENT_CLASS }, getScopes: { [QualifiedContent.Scope.PROJECT] as Set }]
        TransformInput input = [
                getDirectoryInputs: { dirs.collect { File dir -> (content + [getFile: { dir }, getName: { dir.name }]) as DirectoryInput } },
                getJarInputs      : { jars.collect { File jar -> (content + [getFile: { jar }, getName: { jar.name }]) as JarInput } }
        ] as TransformInput
        TransformOutputProvider outputProvider = [
                getContentLocation: { String name, Set types, Set scopes, Format format ->
                    format == Format.JAR ? new File(out, "jars/${name}.jar") : new File(out, "dirs/$name") }
        ] as TransformOutputProvider
        // Non-incremental with no referenced inputs; getContext answers null.
        return [getInputs: { [input] }, getReferencedInputs: { [] }, getOutputProvider: { outputProvider },
                isIncremental: { false }, getContext: { null }] as TransformInvocation
    }

    /** One line per output class: its changes against the input class of the same name. */
    static List<String> report(List<File> inputs, List<File> outputs) {
        // If two inputs hold a class of the same name, the later input's bytes win.
        Map<String, byte[]> before = inputs.collectEntries { classes(it) }
        Map<String, byte[]> after = outputs.collectEntries { classes(it) }
        // Only output classes are listed, and each needs an input class of the same name to
        // compare against; an empty change list joins to '', which falls back to 'unchanged'.
        return after.collect { String name, byte[] code ->
            "$name: " + (changes(load(before[name]), load(code)).join('; ') ?: 'unchanged')
        }
    }

    static List<String> changes(CtClass before, CtClass after) {
        List<String> changes = []
        // Compares superclass names read from the raw ClassFile, so no superclass has to be
        // loadable.
        if (before.classFile2.superclass != after.classFile2.superclass) {
            changes << "superclass ${before.classFile2.superclass} -> ${after.classFile2.superclass}"
        }
        // Only added fields are reported.
        after.declaredFields.findAll { !before.declaredFields*.name.contains(it.name) }.each {
            changes << "field added ${javassist.Modifier.toString(it.modifiers)} ${it.fieldInfo2.descriptor} ${it.name}"
        }
        after.declaredMethods.each { method ->
            List<String> old = calls(before.declaredMethods.find { it.name == method.name && it.signature == method.signature })
            List<String> now = calls(method)
            if (old != now) {
                // List minus drops every occurrence: old [A.x, B.y] and now [J.a, A.x, B.y] print
                // '-[] +[J.a]', and a mere reorder prints '-[] +[]'.
                changes << "${method.name}(): -${old - now} +${now - old}"
            }
        }
        return changes
    }

    /** The methods called in a method's body, as Class.method. */
    static List<String> calls(def method) {
        List<String> calls = []
        // Records each call site in bytecode order and replaces nothing; a null method gives an
        // empty list.
        method?.instrument(new ExprEditor() {
            @Override
            void edit(MethodCall call) {
                calls << "${call.className}.${call.methodName}".toString()
            }
        })
        return calls
    }

    static CtClass load(byte[] code) {
        // A fresh empty pool per call keeps the before and after versions of one class name apart
        // and parses the bytes without resolving other classes.
        return new ClassPool().makeClass(new ByteArrayInputStream(code))
    }

    /** Class name to bytes for every .class file under a directory or inside a jar, at any depth. */
    static Map<String, byte[]> classes(File file) {
        Map<String, byte[]> found = [:]
        if (file.isDirectory()) {
            // Each file goes through this same method, so a jar inside a folder contributes its
            // classes too.
            file.eachFileRecurse { if (!it.directory) found.putAll(classes(it)) }
        } else if (file.name.endsWith('.class')) {
            // Keyed by the class name inside the bytes, not by the file path.
            found[load(file.bytes).name] = file.bytes
        } else if (file.name.endsWith('.jar')) {
            new JarFile(file).withCloseable { jar ->
                jar.entries().findAll { it.name.endsWith('.class') }.each {
                    byte[] code = jar.getInputStream(it).bytes
                    found[load(code).name] = code
                }
            }
        }
        return found
    }
}
