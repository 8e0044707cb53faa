/*
 * Rewrites compiled classes of an Android Gradle build through one shared Javassist ClassPool.
 * initPoolEnv records the target SDK level, application id and SDK directory in Constant, and puts
 * the agent jar and the platform android.jar on the pool. injectJarFile can also add an SDK jar,
 * which unZipSdkJar pulls out of an .aar. injectDir and injectJarWithSsist send each selected
 * class through referHook, which hands it to InjectCtClass and writes the returned bytecode back
 * in place through a ".opt" temporary file. Because all methods share the static pool, lookups
 * made while rewriting can resolve only against class path entries added beforehand.
 */
package cn.jiguang.analytics.plugin.util

import cn.jiguang.analytics.android.api.aop.Constant
import cn.jiguang.analytics.android.api.aop.JMMIAgent

import com.android.build.gradle.AppExtension

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import javassist.ClassPool
import javassist.CtClass

import org.apache.commons.io.IOUtils
import org.gradle.api.Project

public class MyInject {
    /**
     * Entries are added here but never removed, so the class path grows with each call for as long
     * as this class stays loaded.
     */
    public static ClassPool pool = ClassPool.getDefault()

    public static void injectDir(Project project, File file) {
        // insertClassPath puts the directory at the front of the search order, so referHook finds
        // these classes before any appended entries.
        pool.insertClassPath(file.absolutePath)
        if (file.isDirectory()) {
            file.eachFileRecurse { File f ->
                if (f.isFile()) {
                    String filePath = f.absolutePath
                    try {
                        // Skips generated R classes (R.class and R$... inner classes) and
                        // BuildConfig.class.
                        if (f.name.endsWith('.class') && !f.name.startsWith("R\$")
                                && !f.name.equals('R.class') && !f.name.equals("BuildConfig.class")) {
                            // Converts a path to a class name, e.g. root /out and file
                            // /out/com/a/B.class give com/a/B.class, then com/a/B after dropping
                            // the 6 characters of ".class", then com.a.B.
                            String className = filePath.replace(file.absolutePath + File.separator, "")
                            className = className.substring(0, className.length() - 6)
                            className = className.replace("\\", ".").replace("/", ".")
                            byte[] code = referHook(project, className)
                            // The new bytes go to a sibling file first, and that file then
                            // replaces the original through delete and rename.
                            def optClass = new File(f.parent, f.name + ".opt")
                            FileOutputStream fos = new FileOutputStream(optClass)
                            fos.write(code)
                            fos.close()
                            if (f.exists()) {
                                f.delete()
                            }
                            // The return only leaves the closure for this file, so the walk goes
                            // on with the next one.
                            return optClass.renameTo(f)
                        }
                    } catch (Exception e) {
                        // If referHook fails, the original class file stays unchanged and the walk
                        // continues.
                        project.logger.error("injectDir error file $filePath" + ",error:" + e)
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    public static void injectJarWithSsist(Project project, File jarFile) {
        def optJar = null
        def file = null
        JarOutputStream jarOutputStream = null
        try {
            if (jarFile == null || !jarFile.exists()) {
                return
            }
            // The rewritten jar is built beside the original and swapped in only after every entry
            // has been written.
            optJar = new File(jarFile.parent, jarFile.name + ".opt")
            pool.insertClassPath(jarFile.absolutePath)
            file = new JarFile(jarFile)
            Enumeration enumeration = file.entries()
            jarOutputStream = new JarOutputStream(new FileOutputStream(optJar))

            while (enumeration.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry) enumeration.nextElement()
                String entryName = jarEntry.getName()
                // Only the name is carried over, so the original entry's time and other metadata
                // are not copied.
                ZipEntry zipEntry = new ZipEntry(entryName)
                InputStream inputStream = file.getInputStream(jarEntry)
                jarOutputStream.putNextEntry(zipEntry)
                // Names listed in Constant.ADD_FIELD_LIST are rewritten even where
                // shouldProcessClassInJar rejects them, e.g. under cn/jiguang/.
                if (shouldProcessClassInJar(entryName) || Constant.ADD_FIELD_LIST.contains(entryName)) {
                    try {
                        int end = entryName.length() - 6
                        String className = entryName.substring(0, end).replace('\\', '.').replace('/', '.')
                        def code = referHook(project, className)
                        jarOutputStream.write(code)
                    } catch (Exception e) {
                        project.logger.error("injectJar error file $entryName" + ",error:" + e)
                        // Because referHook reads from the pool and not from this stream, the
                        // original bytes are still unread here and are copied unchanged.
                        jarOutputStream.write(IOUtils.toByteArray(inputStream))
                    }
                } else {
                    jarOutputStream.write(IOUtils.toByteArray(inputStream))
                }
                jarOutputStream.closeEntry()
            }
            jarOutputStream.close()
            file.close()
            if (jarFile.exists()) {
                jarFile.delete()
            }
            optJar.renameTo(jarFile)
        } catch (Exception e) {
            project.logger.error("injectJar error file ${jarFile.name}" + ",error:" + e)
            e.printStackTrace()
            // The original jar stays as it was; the half-written ".opt" jar is dropped.
            IOUtils.closeQuietly((Closeable) jarOutputStream)
            IOUtils.closeQuietly((Closeable) file)
            optJar?.delete()
        }
    }


    /**
     * A plain substring test on the path, e.g. any path containing "com.android.support" returns
     * false.
     */
    public static boolean shouldProcessPreDexJar(String path) {
        return !path.contains("com.android.support") && !path.contains("/android/m2repository")
    }

    /**
     * 遍历类名筛选需要注入的类
     */
    private static boolean shouldProcessClassInJar(String entryName) {
        // Leaves out non-class entries, the SDK's own cn/jiguang/ and cn/jpush/ packages and the
        // support library.
        return entryName.endsWith(".class") &&
                !entryName.startsWith("cn/jiguang/") &&
                !entryName.contains("android/support/") && !entryName.startsWith("cn/jpush/")
    }

    /**
     * 修改代码
     */
    private static byte[] referHook(Project project, String className) {
        // The dotted name must resolve through a class path entry already added to the pool.
        CtClass ctClass = pool.getCtClass(className)
        def injectCtClass = new InjectCtClass(project, ctClass)
        injectCtClass.config()
        byte[] code = injectCtClass.toBytecode()
        // detach drops the class from the pool's cache, so a later lookup reads it again from the
        // class path.
        injectCtClass.detach()
        return code
    }

    /**
     * 从aar文件中解压出jar
     */
    public static File unZipSdkJar(File arrFile) {
        // Stays null when no entry matches or when an exception occurs.
        File jarFile = null
        ZipFile zipfile = null
        def input = null
        def output = null
        try {
            zipfile = new ZipFile(arrFile.absolutePath)
            Enumeration<ZipEntry> entries = zipfile.entries()
            while (entries.hasMoreElements()) {
                def buf = new byte[2048]
                ZipEntry zipentry = entries.nextElement()
                // Only the first entry ending in .jar whose name contains "libs" is extracted; it
                // is written to Constant.SDK_FILE_NAME beside the .aar, replacing any earlier file
                // of that name.
                if (zipentry.name.endsWith('.jar') && zipentry.name.contains('libs')) {
                    jarFile = new File(arrFile.parentFile, Constant.SDK_FILE_NAME)
                    jarFile.createNewFile()
                    input = zipfile.getInputStream(zipentry)
                    output = new FileOutputStream(jarFile)
                    def outout = new BufferedOutputStream(output, 2048)
                    def readLen = 0
                    // Copies in 2048-byte chunks until read returns -1.
                    while ((readLen = (input.read(buf))) > -1) {
                        outout.write(buf, 0, readLen)
                    }
                    outout.flush()
                    output.close()
                    input.close()
                    zipfile.close()
                    return jarFile
                }
            }
            zipfile.close()
        } catch (Exception e) {
            println("unZipSdkJar error:" + e.getMessage())
            IOUtils.closeQuietly((Closeable) output)
            IOUtils.closeQuietly((Closeable) input)
            IOUtils.closeQuietly((Closeable) zipfile)
            jarFile = null
        }
        return jarFile
    }

    /**
     * Returns true only when a jar, taken directly or extracted from an .aar, exists and was added
     * to the pool.
     */
    public static boolean injectJarFile(File tmp) {
        if (tmp.isFile() && tmp.exists()) {
            File aarJarFile = null
            if (tmp.name.endsWith('.aar')) {
                aarJarFile = MyInject.unZipSdkJar(tmp)
            } else if (tmp.name.endsWith(".jar")) {
                aarJarFile = tmp
            }
            if (aarJarFile != null && aarJarFile.exists()) {
                println("Inject janalytics jar file :" + aarJarFile.absolutePath)
                // appendClassPath searches this jar after the entries already present, unlike the
                // inserts in the inject methods.
                MyInject.pool.appendClassPath(aarJarFile.absolutePath)
                return true
            }
        }
        return false
    }

    public static boolean initPoolEnv(Project project) {
        def android = project.extensions.getByType(AppExtension)
        def applicationId = android.defaultConfig.applicationId
        def version = android.defaultConfig.targetSdkVersion
        // A missing targetSdkVersion is only logged, and Constant.sdkApiLevel keeps its previous
        // value, which still picks the android.jar path below.
        if (version != null) {
            Constant.sdkApiLevel = version.apiLevel
        } else {
            project.logger.error("can not found targetSdkVersion in android->defaultConfig")
        }
        if (applicationId != null) {
            Constant.appApplicationId = applicationId
        }
        Constant.android_sdk_path = android.sdkDirectory
        if (Constant.android_sdk_path == null) {
            project.logger.error('can not get android sdk dir')
            return false
        }

        // add the jar that contains the AOP agent classes to the class pool
        try {
            // Finds the jar or directory that loaded JMMIAgent; if that file is missing, it is
            // only logged and setup goes on.
            String jarSrcPath = JMMIAgent.getProtectionDomain().getCodeSource().getLocation().getPath()
            File file = new File(jarSrcPath)
            if (file.exists()) {
                println("aop source path=" + jarSrcPath)
                MyInject.pool.appendClassPath(jarSrcPath)
            } else {
                project.logger.error("inject jar file not found:" + jarSrcPath)
            }
        } catch (Exception e) {
            project.logger.error("get sdk file error:" + e.getMessage())
            return false
        }

        println("android_sdk_path:" + Constant.android_sdk_path + ',targetSdkVersion:' + version + ',applicationId:' + applicationId +
                ',gradle path:' + project.gradle.gradleHomeDir + ',gradle user path:' + project.gradle.gradleUserHomeDir + ',gradle version:' + project.gradle.gradleVersion)

        // For example, SDK dir /sdk and level 28 give /sdk/platforms/android-28/android.jar.
        File androidJar = new File(Constant.android_sdk_path + File.separator + "platforms" + File.separator + "android-" + Constant.sdkApiLevel + File.separator + "android.jar")
        if (!androidJar.exists()) {
            project.logger.error("not found android.jar in path:" + androidJar.absolutePath)
            return false
        }
        MyInject.pool.appendClassPath(androidJar.absolutePath)

        return true
    }
}
