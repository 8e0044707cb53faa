/*
 * Mutable description of one hook: the target method's name and parameter type names, the name of
 * the method to insert, and two flags for where the call goes and whether the return value is
 * passed. Getters return the stored array itself, so a caller that edits it changes the command.
 */
package cn.jiguang.analytics.plugin;

public class HookCmd {
    private boolean isInsertBefore;

    private boolean isNeedReturnArg;

    private String methodName;

    private String insertMethodName;

    private String[] methodParameterTypes;

    /**
     * The flags come first, then the target name, the inserted name and the parameter types; an
     * empty array matches a method with no parameters.
     */
    public HookCmd(boolean isInsertBefore, boolean isNeedReturnArg, String methodName,String insertMethodName, String[] methodParameterTypes) {
        this.isInsertBefore = isInsertBefore;
        this.isNeedReturnArg = isNeedReturnArg;
        this.methodName = methodName;
        this.insertMethodName = insertMethodName;
        this.methodParameterTypes = methodParameterTypes;
    }

    public boolean isInsertBefore() {
        return isInsertBefore;
    }

    public void setInsertBefore(boolean insertBefore) {
        isInsertBefore = insertBefore;
    }

    public boolean isNeedReturnArg() {
        return isNeedReturnArg;
    }

    public void setNeedReturnArg(boolean needReturnArg) {
        isNeedReturnArg = needReturnArg;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getInsertMethodName() {
        return insertMethodName;
    }

    public void setInsertMethodName(String insertMethodName) {
        this.insertMethodName = insertMethodName;
    }

    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }

    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }
}
