/*
 * Copies settings from the Android application extension into static fields on Constant for later
 * readers, then logs them with Gradle's paths and version. It must run in a project where
 * AppExtension exists, because getByType throws otherwise.
 */
package cn.jiguang.analytics.plugin.util

import cn.jiguang.analytics.plugin.Constant

import com.android.build.gradle.AppExtension

import org.gradle.api.Project

class AppInfoUtils {
    private static final String TAG = 'AppInfoUtils'

    public static void init(Project project) {
        def android = project.extensions.getByType(AppExtension)
        def applicationId = android.defaultConfig.applicationId
        def version = android.defaultConfig.targetSdkVersion
        // Without targetSdkVersion, sdkApiLevel keeps its earlier value; with targetSdkVersion 30,
        // it stores 30.
        if (version != null) {
            Constant.sdkApiLevel = version.apiLevel
        } else {
            LogPl.e(TAG, 'can not found targetSdkVersion in android->defaultConfig')
        }
        // A null applicationId likewise leaves appApplicationId unchanged.
        if (applicationId != null) {
            Constant.appApplicationId = applicationId
        }

        def sdkDirectory = android.sdkDirectory
        // Written even when null, unlike the two fields above, so a missing SDK dir clears any
        // earlier value.
        Constant.android_sdk_path = sdkDirectory
        if (Constant.android_sdk_path == null) {
            LogPl.e(TAG, 'can not get android sdk dir')
        }

        def classpath = android.bootClasspath
        Constant.android_boot_classpath = classpath

        LogPl.d(TAG, 'sdkDirectory:' + sdkDirectory)
        LogPl.d(TAG, 'targetSdkVersion:' + version)
        LogPl.d(TAG, 'applicationId:' + applicationId)
        LogPl.d(TAG, 'gradle path:' + project.getGradle().getGradleHomeDir())
        LogPl.d(TAG, 'gradle user path:' + project.getGradle().getGradleUserHomeDir())
        LogPl.d(TAG, 'gradle version:' + project.getGradle().getGradleVersion())
        LogPl.d(TAG, 'bootClasspath:' + classpath)
    }
}
