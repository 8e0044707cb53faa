/*
 * A HookCmd that also carries a return flag and a return string; its constructor takes its
 * arguments in a different order from HookCmd's and reorders them for the super call.
 */
package cn.jiguang.analytics.plugin;

public class AddHookCmd extends HookCmd {
    private String retrunString;
    private boolean haveRetrun;

    public AddHookCmd(boolean haveRetrun, String retrunString, String methodName, String[] methodParameterTypes, boolean isInsertBefore, boolean isNeedReturnArg, String insertMethodName) {
        super( isInsertBefore, isNeedReturnArg, methodName,insertMethodName, methodParameterTypes);
        this.retrunString = retrunString;
        this.haveRetrun = haveRetrun;
    }


    public String getRetrunString() {
        return retrunString;
    }

    public boolean haveRetrun() {
        return haveRetrun;
    }
}
