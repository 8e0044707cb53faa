/*
 * Mutable holder pairing a method name with a flag saying whether a return value is needed; the
 * constructor sets both, and the setters can replace either one later.
 */
package cn.jiguang.analytics.plugin;

public class MethodCmd {

    public MethodCmd(String methodName, boolean needReturn) {
        this.methodName = methodName;
        this.needReturn = needReturn;
    }

    private String methodName;
    private boolean needReturn;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isNeedReturn() {
        return needReturn;
    }

    public void setNeedReturn(boolean needReturn) {
        this.needReturn = needReturn;
    }
}
