/*
 * Checks PluginImpl.apply on HostExample's projects: the analyticsConfig extension is created for
 * any module, the transform is registered only for a module that reports itself as an app, and a
 * setup failure is printed to stderr rather than thrown.
 */
package cn.jiguang.analytics.plugin

import static org.junit.Assert.*

import cn.jiguang.analytics.example.HostExample

import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionContainer
import org.junit.Test

class PluginImplTest {

    @Test
    void applyCreatesTheExtensionAndRegistersTheTransformOnlyForAnApp() {
        List registered = []
        Project library = HostExample.project(false, registered)
        new PluginImpl().apply(library)
        assertTrue(library.extensions.findByName('analyticsConfig') instanceof PluginExtension)
        // The library adds nothing, so the same list then holds only the app's transform.
        assertEquals([], registered)

        new PluginImpl().apply(HostExample.project(true, registered))
        assertEquals(['jiguang'], registered*.name)
        assertTrue(registered[0] instanceof TransformImpl)
    }

    @Test
    void applyLogsASetupErrorInsteadOfThrowingIt() {
        Project app = HostExample.project(true, [])
        def created = [:]
        def extensions = [create    : { String name, Class type, Object[] args -> created[name] = type.newInstance(args) },
                          getByType : { Class type -> throw new IllegalStateException('no android extension') }] as ExtensionContainer
        // Only extensions and plugins are answered, and getByType throws, so setup fails, yet the
        // extension must still be created.
        Project broken = [getExtensions: { extensions }, getPlugins: { app.plugins }] as Project
        String err = TestSupport.stderrOf { new PluginImpl().apply(broken) }
        assertTrue(created.analyticsConfig instanceof PluginExtension)
        assertTrue(err, err.contains('[PL.INFO.ERR][PluginImpl]apply:'))
    }
}
