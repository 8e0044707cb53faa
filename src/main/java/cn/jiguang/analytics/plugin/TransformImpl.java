/*
 * An Android Gradle transform that rewrites every class input of the whole project in one
 * non-incremental pass. transform first registers each directory and jar with MyInject, then sends
 * each input either through MyInject's injection or through a plain copy to the output location
 * the provider assigns, and finally clears MyInject. The canInject result of MyInject.initPoolEnv
 * gates both passes, so when it is false every input is copied unchanged. AppInfoUtils.init runs
 * before the pool is set up.
 */
package cn.jiguang.analytics.plugin;

import cn.jiguang.analytics.plugin.util.AppInfoUtils;
import cn.jiguang.analytics.plugin.util.LogPl;
import cn.jiguang.analytics.plugin.util.MyInject;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;

public class TransformImpl extends Transform {

    private static final String TAG = "TransformImpl";
    /**
     * Project handed to AppInfoUtils, MyInject and each injection call.
     */
    Project project;

    public TransformImpl(Project project) {
        this.project = project;
    }

    @Override
    public String getName() {
        return "jiguang";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    /**
     * Returning false means every build gets the full input set and writes all outputs again.
     */
    @Override
    public boolean isIncremental() {
        return false;
    }

    /**
     * The base Transform implementation forwards to the five-argument transform below, where the
     * work happens.
     */
    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation);
    }

    @Override
    public void transform(Context context, Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException, TransformException, InterruptedException {

        LogPl.d(TAG, "transform start -----------");
        AppInfoUtils.init(project);
        //Pool env init
        boolean canInject = MyInject.initPoolEnv(project);


        //import the class path
        addClassPath(inputs, canInject);

        //modify Class Logic
        modifyClass(inputs, canInject, outputProvider);

        // Runs after both passes, once every input has been registered and written.
        MyInject.clear();

        LogPl.d(TAG, "transform end -----------");
    }

    /**
     * First pass: registers every directory and jar of every input. When canInject is false, the
     * loops only walk the inputs and register nothing.
     */
    private void addClassPath(Collection<TransformInput> inputs, boolean canInject) {

        LogPl.d(TAG, "addClassPath start -----------");
        //collection the class path
        for (TransformInput input : inputs) {
            Collection<DirectoryInput> directoryInputs = input.getDirectoryInputs();
            for (DirectoryInput dirInput : directoryInputs) {
                File dirInputFile = dirInput.getFile();
                if(canInject){
                    MyInject.addClassPath(dirInputFile);
                }
            }

            Collection<JarInput> jarInputs = input.getJarInputs();
            for (JarInput jarInput : jarInputs) {
                File jarInputFile = jarInput.getFile();
                if(canInject){
                    MyInject.addClassPath(jarInputFile);
                }
            }
        }

        LogPl.d(TAG, "addClassPath end -----------");
    }

    /**
     * modify the class logic
     */
    private void modifyClass(Collection<TransformInput> inputs, boolean canInject, TransformOutputProvider outputProvider) throws IOException {
        LogPl.d(TAG, "modifyClass start -----------");

        for (TransformInput input : inputs) {

            // For each input, directories are handled before jars, and each is written to its own
            // output location.
            modifyDirectoryInputs(canInject, outputProvider, input);

            modifyJarInputs(canInject, outputProvider, input);

        }
        LogPl.d(TAG, "modifyClass end -----------");
    }

    /**
     * Second pass for jars: a jar is injected only when canInject holds and
     * MyInject.shouldProcessPreDexJar accepts its absolute path; otherwise it is copied.
     */
    private void modifyJarInputs(boolean canInject, TransformOutputProvider outputProvider, TransformInput input) throws IOException {
        Collection<JarInput> jarInputs = input.getJarInputs();
        for (JarInput jarInput : jarInputs) {
            File jarInputFile = jarInput.getFile();
            String jarName = jarInputFile.getName();
            // Hashing the absolute path keeps outputs apart for jars that share a file name, such
            // as two classes.jar inputs in different folders.
            String md5Name = DigestUtils.md5Hex(jarInputFile.getAbsolutePath());

            // Only a trailing .jar is stripped: /x/y/classes.jar yields classes_ plus the
            // 32-hex-digit MD5 of that path, and a name without the suffix is kept whole.
            if (jarName.endsWith(".jar")) {
                jarName = jarName.substring(0, jarName.length() - 4);
            }

            // Content types and scopes are taken from the input, so the output keeps them.
            File dest = outputProvider.getContentLocation(jarName + "_" + md5Name, jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
            // Jars that are not processed are copied unchanged. A failed copy is logged and fails
            // the transform, so the build never carries on without that jar.
            if (canInject && (MyInject.shouldProcessPreDexJar(jarInputFile.getAbsolutePath()))) {
                MyInject.injectJarWithSsist(project ,jarInputFile, dest);
                LogPl.d(TAG, "jarFile:" + jarInputFile.getAbsolutePath() + " to " + dest.getAbsolutePath());
            } else {
                LogPl.d(TAG, "jarFile: need not hook this jar:" + jarInputFile.getAbsolutePath());
                try {
                    FileUtils.copyFile(jarInputFile, dest);
                } catch (IOException e) {
                    LogPl.e(TAG, "copy jar fail! file path:" + jarInputFile.getAbsolutePath(),e);
                    throw e;
                }
            }
        }
    }

    /**
     * Second pass for directories: when canInject holds, each directory goes to MyInject.injectDir
     * with its destination; otherwise the whole tree is copied.
     */
    private void modifyDirectoryInputs(boolean canInject, TransformOutputProvider outputProvider, TransformInput input) throws IOException {
        Collection<DirectoryInput> directoryInputs = input.getDirectoryInputs();
        for (DirectoryInput dirInput : directoryInputs) {
            File dirInputFile = dirInput.getFile();
            LogPl.d(TAG, "directoryInput path:" + dirInputFile.getAbsolutePath());
            // The output location is keyed by the input name. A failed copy, here or in injectDir,
            // fails the transform.
            File dest = outputProvider.getContentLocation(dirInput.getName(), dirInput.getContentTypes(), dirInput.getScopes(), Format.DIRECTORY);
            if (canInject) {
                MyInject.injectDir(project ,dirInputFile, dest);
            } else {
                try {
                    FileUtils.copyDirectory(dirInputFile, dest);
                    // Logged only after the copy succeeds.
                    LogPl.d(TAG, "Copying dir " + dirInputFile.getAbsolutePath() + " to " + dest.getAbsolutePath());
                } catch (IOException e) {
                    LogPl.e(TAG, "copy Directory fail!",e);
                    throw e;
                }
            }
        }
    }
}
