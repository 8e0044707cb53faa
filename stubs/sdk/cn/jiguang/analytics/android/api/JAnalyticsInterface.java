/*
 * Stand-in for the analytics SDK's entry class, which a real app depends on. The transform adds
 * the PLUGIN_VER and AOP_BIND_VER fields to it; nothing else is needed here.
 */
package cn.jiguang.analytics.android.api;

public class JAnalyticsInterface {
}
