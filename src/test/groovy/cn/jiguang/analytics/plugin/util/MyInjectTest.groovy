/*
 * Checks MyInject directly: taking the SDK jar out of an aar, injecting a jar in which only some
 * packages change, and copying classes that cannot be injected. Tests add class paths, so the
 * @After clear runs after each one.
 */
package cn.jiguang.analytics.plugin.util

import static org.junit.Assert.*

import cn.jiguang.analytics.example.HostExample
import cn.jiguang.analytics.plugin.TestSupport

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.After
import org.junit.Test

class MyInjectTest {

    /**
     * Writes the entries in map order and closes the stream even on failure.
     */
    static File zip(File file, Map<String, byte[]> entries) {
        new ZipOutputStream(new FileOutputStream(file)).withCloseable { zip ->
            entries.each { name, bytes ->
                zip.putNextEntry(new ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return file
    }

    @After
    void clearPool() {
        MyInject.clear()
    }

    @Test
    void unZipSdkJarTakesTheJarUnderLibsOutOfTheAar() {
        File dir = TestSupport.newDir()
        // The jar under libs/ is extracted beside the aar as janalytics-sdk.jar with its bytes
        // intact; classes.jar is not what comes out.
        File sdk = MyInject.unZipSdkJar(zip(new File(dir, 'sdk.aar'), ['classes.jar': [1] as byte[], 'libs/sdk-2.1.0.jar': [7, 8, 9] as byte[]]))
        assertEquals(new File(dir, 'janalytics-sdk.jar'), sdk)
        assertArrayEquals([7, 8, 9] as byte[], sdk.bytes)

        File other = TestSupport.newDir()
        // With no jar under libs/, null comes back and no jar is written.
        assertNull(MyInject.unZipSdkJar(zip(new File(other, 'ui.aar'), ['classes.jar': [1] as byte[], 'libs/README': [2] as byte[]])))
        assertEquals([], other.list().findAll { it.endsWith('.jar') })
    }

    @Test
    void jarClassesUnderSdkSupportAndAndroidxPackagesAreLeftAlone() {
        byte[] listener = HostExample.classes(HostExample.SAMPLE_DIR)['com.example.app.ItemClickListener']
        // One listener class copied under five package names; only the com.example.app copy is
        // checked for the agent hook.
        Map<String, byte[]> entries = ['com.example.app', 'androidx.recyclerview', 'cn.jpush.android', 'cn.jiguang.api', 'com.lib.android.support.v4']
                .collectEntries { String pkg ->
                    def type = HostExample.load(listener)
                    // A fresh load per package, since toBytecode freezes the CtClass.
                    type.name = "${pkg}.ItemClickListener"
                    ["${pkg.replace('.', '/')}/ItemClickListener.class".toString(), type.toBytecode()]
                }
        // A non-class entry, which must be copied unchanged.
        entries['META-INF/notes.txt'] = 'not a class'.bytes
        File dir = TestSupport.newDir()
        File jar = zip(new File(dir, 'lib.jar'), entries)
        // Class path for the injection: the android jar, the SDK jar and the jar being injected.
        [HostExample.ANDROID_JAR, HostExample.SDK_JAR, jar].each { MyInject.addClassPath(it) }

        File out = new File(dir, 'out.jar')
        MyInject.injectJarWithSsist(null, jar, out)
        Map<String, byte[]> after = HostExample.classes(out)
        assertTrue(TestSupport.calls(HostExample.load(after['com.example.app.ItemClickListener']), 'onItemClick')[0].startsWith(TestSupport.AGENT + '.onItemClick'))
        // Entries outside com/ (androidx, cn.jpush, cn.jiguang and the text file) must be
        // byte-identical after injection.
        entries.keySet().findAll { !it.startsWith('com/') }.each { String entry ->
            assertArrayEquals(entry, entries[entry], new java.util.jar.JarFile(out).withCloseable { it.getInputStream(it.getEntry(entry)).bytes })
        }
    }

    @Test
    void aClassThatFailsToInjectIsStillCopied() {
        // Bytes that injection cannot handle; they go both into a loose class file and into a jar
        // so both paths are covered.
        byte[] broken = [0xCA, 0xFE, 0xBA, 0xBE, 0, 0] as byte[]
        File dir = TestSupport.newDir()
        File classes = new File(dir, 'classes/com/example')
        classes.mkdirs()
        new File(classes, 'Broken.class').bytes = broken
        File jar = zip(new File(dir, 'lib.jar'), ['com/example/Broken.class': broken])
        [new File(dir, 'classes'), jar].each { MyInject.addClassPath(it) }

        String err = TestSupport.stderrOf {
            // Neither call throws; each logs its failure and copies the bytes as they were.
            MyInject.injectDir(null, new File(dir, 'classes'), new File(dir, 'out'))
            MyInject.injectJarWithSsist(null, jar, new File(dir, 'out.jar'))
        }
        assertArrayEquals(broken, new File(dir, 'out/com/example/Broken.class').bytes)
        assertArrayEquals(broken, new java.util.jar.JarFile(new File(dir, 'out.jar')).withCloseable { it.getInputStream(it.getEntry('com/example/Broken.class')).bytes })
        assertTrue(err, err.contains('injectDir error file') && err.contains('injectJar error file entry name: com/example/Broken.class'))
    }
}
