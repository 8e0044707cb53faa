/*
 * Gradle plugin entry point: it creates the analyticsConfig extension and, only in Android
 * application modules, registers TransformImpl with the Android build. Setup errors are logged,
 * not thrown.
 */
package cn.jiguang.analytics.plugin

import cn.jiguang.analytics.plugin.util.LogPl

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class PluginImpl implements Plugin<Project> {

    public static final String TAG = 'PluginImpl'
    public static final String ANALYTICS_CONFIG = 'analyticsConfig'

    @Override
    void apply(Project project) {
        // Created outside the try, so the analyticsConfig block in build scripts still resolves
        // even if later setup fails.
        project.extensions.create(ANALYTICS_CONFIG, PluginExtension, project)
        try {
            LogPl.d(TAG, 'Android JAnalytics Plugin Sdk will work in your project, plugin ver' + Constant.PLUGIN_VER)
            def isApp = project.plugins.hasPlugin(AppPlugin)
            LogPl.d(TAG, 'isApp:' + isApp)
            // The class transform is only registered for application modules
            if (isApp) {
                def android = project.extensions.getByType(AppExtension)
                def transform = new TransformImpl(project)
                android.registerTransform(transform)
            }
        } catch (Throwable e) {
            LogPl.e(TAG, 'apply:', e)
        }
    }
}
