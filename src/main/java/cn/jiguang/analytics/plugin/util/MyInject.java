/*
 * Rewrites compiled classes with Javassist during a Gradle build. A shared static ClassPool
 * resolves each class; initPoolEnv seeds it with the boot classpath, and addClassPath extends it.
 * Classes must be reachable through the pool before injection, because referHook looks them up
 * there. injectDir and injectJarWithSsist copy their input to the output location and pass each
 * selected class name to referHook, which picks an injector, runs config, takes the bytecode and
 * detaches the class. The rewritten bytes go to a ".opt" file that replaces the copy, and
 * unZipSdkJar extracts one jar from under a libs path in an archive.
 */
package cn.jiguang.analytics.plugin.util;

import cn.jiguang.analytics.plugin.Constant;

import com.android.utils.FileUtils;
import com.google.common.collect.FluentIterable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;

public class MyInject {

    private static final String TAG = "MyInject";

    /**
     * ClassPool(true) also searches the system path. The field is public and clear reassigns it,
     * so anyone holding the old reference keeps the old paths.
     */
    public static ClassPool pool = new ClassPool(true);

    static {
        // 当前环境中使用的所有classPath
        LogPl.d(TAG, "static pool:" + pool.hashCode());
        // toString lists every search path, which can be long, and LogPl.d prints text over 3000
        // characters one character at a time.
        String poolstr = pool.toString();
        LogPl.d(TAG, "static pool:length:" + poolstr.length());
        LogPl.d(TAG, "static pool:" + poolstr);
    }

    //清除已经添加的路径,使其不再关联,不再提供关联类参考
    public static void clear() {
        LogPl.d(TAG, "clear static pool:" + pool.hashCode());
        String poolstr = pool.toString();
        LogPl.d(TAG, "clear static pool:length:" + poolstr.length());
        LogPl.d(TAG, "clear static pool:" + poolstr);
        // The pool is replaced rather than emptied, so its added paths and cached classes are
        // dropped together.
        pool = new ClassPool(true);
    }

    public static void addClassPath(File file) {
        LogPl.d(TAG, "addClassPath:" + file.getAbsolutePath());
        try {
            // insertClassPath puts this path ahead of the existing ones, so a later-added path
            // wins when two hold the same class. A path that can't be found is only logged.
            pool.insertClassPath(file.getAbsolutePath());
        } catch (NotFoundException e) {
            LogPl.e(TAG, "addClassPath:", e);
        }
    }

    public static void injectDir(Project project, File currentPathFile, File newFile) throws IOException {
        try {
            // A non-directory input is skipped without notice, and nothing is copied to newFile.
            if (currentPathFile.isDirectory()) {
                FileUtils.copyDirectory(currentPathFile, newFile);
                // From here on only the copy is edited, and the input directory stays as it was.
                currentPathFile = newFile;
                FluentIterable<File> iterable = FileUtils.getAllFiles(currentPathFile);
                Iterator<File> iterator = iterable.iterator();
                while (iterator.hasNext()) {
                    File fileItem = iterator.next();

                    if (fileItem.isFile()) {
                        String filePath = fileItem.getAbsolutePath();
                        try {
                            if (fileItem.getName().endsWith(".class")) {
                                //class的全类名
                                String className = filePath.replace(currentPathFile.getAbsolutePath() + File.separator, "");
                                int end = className.length() - 6;
                                className = className.substring(0, end);
                                className = className.replace('\\', '.').replace('/', '.');
                                // Unlike the jar path, every .class file here is hooked, with no
                                // package filter.
                                byte[] code = referHook(project, className);

                                //先写入临时文件，再替换原class文件
                                File dist = new File(fileItem.getParent(), fileItem.getName() + ".opt");
                                FileOutputStream os = new FileOutputStream(dist);
                                os.write(code);
                                os.close();
                                // The copy is deleted first because File.renameTo can fail on some
                                // platforms when the target exists.
                                if (fileItem.exists()) {
                                    fileItem.delete();
                                }
                                dist.renameTo(fileItem);
                            } else {
                                LogPl.d(TAG, "injectDir other file " + filePath);
                            }
                        } catch (Throwable e) {
                            LogPl.e(TAG, "injectDir error file " + filePath, e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, "injectDir error:", e);
            // Only the copy can fail here; without it the directory would be missing from the
            // output.
            throw e;
        }
    }

    public static void injectJarWithSsist(Project project, File currentPathFile, File newFile) throws IOException {
        File dist = null;
        JarFile jarFile = null;
        JarOutputStream jarOutputStream = null;
        try {
            // A null or missing input returns without creating newFile.
            if (null != currentPathFile && currentPathFile.exists()) {
                org.apache.commons.io.FileUtils.copyFile(currentPathFile, newFile);
                currentPathFile = newFile;
                // The rewritten jar is streamed into a sibling ".opt" file while the copy is read,
                // and the two are swapped at the end.
                dist = new File(currentPathFile.getParent(), currentPathFile.getName() + ".opt");
                jarFile = new JarFile(currentPathFile);
                Enumeration<JarEntry> enumeration = jarFile.entries();
                jarOutputStream = new JarOutputStream(new FileOutputStream(dist));
                while (enumeration.hasMoreElements()) {
                    JarEntry jarEntry = enumeration.nextElement();
                    //DESC jar文件内部的entryName，是通用格式，与文件路径无关
                    String entryName = jarEntry.getName();
                    // A fresh ZipEntry carries only the name, so each entry is recompressed with
                    // default settings and metadata such as its time is not carried over.
                    ZipEntry zipEntry = new ZipEntry(entryName);
                    InputStream is = jarFile.getInputStream(jarEntry);
                    jarOutputStream.putNextEntry(zipEntry);
                    LogPl.d(TAG, "injectJar entryName: " + entryName);
                    // A class is rewritten when it lies outside the excluded packages, or when it
                    // is named in either Constant list, which can bring back entries from excluded
                    // packages.
                    if (shouldProcessClassInJar(entryName) || Constant.ADD_FIELD_LIST.contains(entryName) || Constant.ANDROID_SPECIFIED_CLASS_FILE_PATH_LIST.contains(entryName)) {
                        try {
                            // This drops the ".class" suffix: a/b/C.class becomes a/b/C and then
                            // a.b.C.
                            int end = entryName.length() - 6;
                            String class_filename = entryName.substring(0,end);
                            String className = class_filename.replace('\\', '.').replace('/', '.');
                            byte[] code = referHook(project,className);
                            jarOutputStream.write(code);
                        } catch (Throwable e) {
                            LogPl.e(TAG,"injectJar error file entry name: " + entryName,e);
                            // Falls back to the untouched entry bytes, since the input stream has
                            // not been read yet.
                            jarOutputStream.write(IOUtils.toByteArray(is));
                        }
                    }else {
                        jarOutputStream.write(IOUtils.toByteArray(is));
                    }
                    jarOutputStream.closeEntry();
                }
                // Both are closed before the copy is deleted and replaced. This makes the ".opt"
                // file complete and releases the copy.
                jarOutputStream.close();
                jarFile.close();
                if (currentPathFile.exists()) {
                    currentPathFile.delete();
                }
                dist.renameTo(currentPathFile);
            }
        } catch (Throwable e) {
            // Once the copy has happened, currentPathFile refers to newFile.
            LogPl.e(TAG, "injectJar error file: " + currentPathFile.getName(), e);
            // Before dist is set only the copy can have failed, and the jar would be missing from
            // the output. Later the unchanged copy stays and the partial ".opt" file goes.
            if (dist == null) {
                throw e;
            }
            IOUtils.closeQuietly(jarOutputStream);
            IOUtils.closeQuietly(jarFile);
            dist.delete();
        }
    }



    /**
     * Accepts every path without examining it.
     */
    public static boolean shouldProcessPreDexJar(String path) {
        return true;
    }

    /**
     * Skips non-class entries and the listed SDK and library packages. android/support/ matches
     * anywhere in the name, while the other packages must be prefixes.
     */
    private static boolean shouldProcessClassInJar(String entryName) {
        return entryName.endsWith(".class") && !entryName.startsWith("cn/jiguang/")
                && !entryName.contains("android/support/") && !entryName.startsWith("cn/jpush/")
                && !entryName.startsWith("androidx/");
    }

    private static byte[] referHook(Project project, String className) throws IOException, CannotCompileException, NotFoundException {
        LogPl.d(TAG,"start:" + "-----------" + className);
        // getCtClass searches the pool's paths and throws NotFoundException when none holds the
        // class.
        CtClass ctClass = pool.getCtClass(className);
        InjectCtClassInf injectCtClass = null;

        // Classes keyed in Constant.ANDRIOD_SPECIFIED_CLASS get the Android-specific injector, and
        // all others get the general one.
        if(Constant.ANDRIOD_SPECIFIED_CLASS.containsKey(className)) {
            injectCtClass = new InjectCtClassAndroid(project, ctClass);
        }else {
            injectCtClass = new InjectCtClass(project, ctClass);
        }
        injectCtClass.config();

        byte[] bytes = injectCtClass.toBytecode();
        //将当前类从ClassPool里进行detach
        injectCtClass.detach();
        LogPl.d(TAG,"end:" + "-----------" + className);
        return bytes;
    }


    public static File unZipSdkJar(File arrFile) {
        File sdkJar = null;
        ZipFile zfile = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            zfile = new ZipFile(arrFile.getAbsoluteFile());
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            byte[] bite = new byte[2048];
            while (zList.hasMoreElements()) {
                ZipEntry ze = zList.nextElement();
                // The first entry ending in .jar with libs anywhere in its name is extracted. The
                // break then stops the scan, so later matching jars are ignored.
                if(ze.getName().endsWith(".jar")
                        && ze.getName().contains("libs")) {
                    // The jar is written next to the archive under Constant.SDK_FILE_NAME,
                    // overwriting any file of that name.
                    sdkJar = new File(arrFile.getParentFile(),Constant.SDK_FILE_NAME);
                    sdkJar.createNewFile();
                    is = zfile.getInputStream(ze);
                    fos = new FileOutputStream(sdkJar);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, bite.length);
                    int len = 0;
                    while ((len = is.read(bite)) > -1) {
                        bos.write(bite, 0, len);
                    }
                    // The buffer is flushed explicitly because only fos is closed, not bos.
                    bos.flush();
                    fos.close();
                    is.close();
                    break;
                }
            }
            zfile.close();
        } catch (Throwable e) {
            // Errors are only logged, and the caller gets null when no matching entry exists or
            // extraction fails, so a partly written jar is never returned.
            LogPl.e(TAG,"unZipSdkJar error:" + e.getMessage());
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(zfile);
            sdkJar = null;
        }
        // This is null when no entry matched.
        return sdkJar;
    }


    public static boolean initPoolEnv(Project project) {
        List<File> bootClasspath = Constant.android_boot_classpath;
        // A null list leaves the pool unchanged, and the result is true either way.
        if (null != bootClasspath) {
            for (File classPath : bootClasspath) {
                addClassPath(classPath);
            }
        }
        return true;
    }
}
