/*
 * Checks AppInfoUtils.init on a project lacking applicationId, targetSdkVersion and sdkDirectory:
 * earlier Constant values for the first two stay, the SDK path becomes null, and both misses are
 * printed to stderr.
 */
package cn.jiguang.analytics.plugin.util

import static org.junit.Assert.*

import cn.jiguang.analytics.example.HostExample
import cn.jiguang.analytics.plugin.Constant
import cn.jiguang.analytics.plugin.TestSupport

import org.gradle.api.Project
import org.junit.Test

class AppInfoUtilsTest {

    @Test
    void missingSettingsKeepEarlierValuesButAMissingSdkDirClearsItsOwn() {
        Constant.appApplicationId = 'com.earlier.app'
        Constant.sdkApiLevel = 19
        Project project = HostExample.project(true, [], [applicationId: null, targetSdkVersion: null])
        // getByType returns the android Expando, so this clears the SDK folder that init reads.
        project.extensions.getByType(Object).sdkDirectory = null

        String err = TestSupport.stderrOf { AppInfoUtils.init(project) }
        assertEquals('com.earlier.app', Constant.appApplicationId)
        assertEquals(19, Constant.sdkApiLevel)
        assertNull(Constant.android_sdk_path)
        assertTrue(err, err.contains('can not found targetSdkVersion') && err.contains('can not get android sdk dir'))
    }
}
