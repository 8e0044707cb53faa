package cn.jiguang.analytics.android.api.aop;

/**
 * 数据统计相关方法的切面处理
 */
public class JFragAx {
}
