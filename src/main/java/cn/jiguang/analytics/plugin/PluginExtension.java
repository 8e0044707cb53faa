/*
 * Build configuration object holding two string sets, includePackage and excludeClass, both empty
 * at construction.
 */
package cn.jiguang.analytics.plugin;

import java.util.HashSet;

import org.gradle.api.Project;

public class PluginExtension {
    public HashSet<String> includePackage;

    public HashSet<String> excludeClass;

    public PluginExtension(Project project) {
        includePackage = new HashSet<>();
        excludeClass = new HashSet<>();
    }
}
