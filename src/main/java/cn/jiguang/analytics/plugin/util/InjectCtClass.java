/*
 * Rewrites one Javassist class in place so that analytics calls are woven into it, driven by the
 * static tables in Constant. config thaws the class, adds configured fields and records whether it
 * directly implements View.OnClickListener. It then walks the methods declared at that moment,
 * first replacing matching calls and then inserting hooks. Next it makes sure the methods listed
 * for its superclass exist and are hooked, and finally it may swap the superclass through
 * FRAGMENT_ACTIVITY_MAP. toBytecode returns the rewritten bytes and detach drops the class from
 * its ClassPool, so the bytes must be taken first.
 */
package cn.jiguang.analytics.plugin.util;

import cn.jiguang.analytics.plugin.AddHookCmd;
import cn.jiguang.analytics.plugin.Constant;
import cn.jiguang.analytics.plugin.HookCmd;
import cn.jiguang.analytics.plugin.InjectField;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.gradle.api.Project;

/**
 * 注入到特定的class
 */

public class InjectCtClass implements InjectCtClassInf {
    private static final String TAG = "InjectCtClass";
    private CtClass mCtClass;
    private String mClassName;
    private Project mProject;
    /**
     * Set by initInterfaceInfo when the class file lists android.view.View$OnClickListener among
     * its own interfaces; it stays false otherwise.
     */
    private boolean mIsClickInter;

    public InjectCtClass(Project project, CtClass ctClass) {
        this.mCtClass = ctClass;
        this.mProject = project;
        mClassName = ctClass.getName();
        LogPl.d(TAG, "inject mCtClass:" + mClassName);
    }

    @Override
    public void config() {
        // Javassist freezes a class once its bytecode has been written, and editing a frozen class
        // throws, so it is thawed before any change.
        if (mCtClass.isFrozen()) {
            mCtClass.defrost(); //解冻
        }
        injectField();
        initInterfaceInfo();
        // The method list is taken before initInterMthod runs, so methods that addMethod creates
        // later are not scanned for call replacement or generic hooks.
        CtMethod[] methods = mCtClass.getDeclaredMethods();
        for (CtMethod ctMethod : methods) {
            checkMthod(ctMethod);
        }
        // This reads the superclass name before injectSuperClass may swap it, so ADD_INSERT_METHOD
        // is looked up by the original superclass.
        initInterMthod();
        injectSuperClass();
    }

    /**
     * 初始化需要插入父类方法的信息，如果没有此方法，需要新增
     */
    private void initInterMthod() {
        try {
            // The name comes straight from the class file, so the superclass itself does not have
            // to be loaded.
            String superName = mCtClass.getClassFile2().getSuperclass();
            if (superName != null && superName.length() > 0) {
                LogPl.d(TAG, "initInterMthod supername:" + superName);
                if (Constant.ADD_INSERT_METHOD.containsKey(superName)) {
                    List<AddHookCmd> hookCmds = Constant.ADD_INSERT_METHOD.get(superName);
                    for (AddHookCmd hookCmd : hookCmds) {
                        boolean isHook = false;
                        // For each command the declared methods are searched for one with the same
                        // name, the same parameter count and matching types; a null entry in the
                        // parsed types is not compared, so it matches any expected type.
                        CtMethod[] methods = mCtClass.getDeclaredMethods();
                        for (CtMethod ctMethod : methods) {
                            String[] types = InjectUtils.getParameterTypes(ctMethod.getMethodInfo2().getDescriptor());
                            if (hookCmd.getMethodName().equals(ctMethod.getName()) && types.length == hookCmd.getMethodParameterTypes().length) {
                                boolean needHook = true;
                                for (int i = 0; i < types.length; ++i) {
                                    if (types[i] != null && !types[i].equals(hookCmd.getMethodParameterTypes()[i])) {
                                        needHook = false;
                                        break;
                                    }
                                }
                                if (needHook) {
                                    LogPl.d(TAG, "initInterMthod: " + ctMethod.getName() + "(" + Arrays.toString(types)
                                            + ")  with class:" + mClassName);
                                    hookMethod(ctMethod, hookCmd);
                                    // Only the first matching method is hooked, and then the
                                    // search for this command stops.
                                    isHook = true;
                                    break;
                                }
                            }
                        }
                        // When the class does not declare the method, addMethod generates an
                        // override that calls super and hooks it, so the hook still runs for this
                        // subclass.
                        if (!isHook) {
                            addMethod(hookCmd);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, mClassName + " get super class error:", e);
        }
    }

    /**
     * 在子类中添加方法
     */
    private void addMethod(AddHookCmd addHookCmd) {
        try {
            LogPl.d(TAG, mClassName + " addMethod");
            String methodName = addHookCmd.getMethodName();
            // Builds override source, e.g. return string void, name m and types int and
            // java.lang.String give void m(int i0,java.lang.String i1){super.m(i0,i1);}; with no
            // types it gives void m(){super.m();}.
            String srcMethod = addHookCmd.getRetrunString() + " " + methodName;
            String superString = "super." + methodName;
            String[] methodParameterTypes = addHookCmd.getMethodParameterTypes();
            if (null != methodParameterTypes && methodParameterTypes.length > 0) {
                superString += "(";
                srcMethod += "(";
                for (int i = 0; i < methodParameterTypes.length; i++) {
                    String superPar = "i" + i + ",";
                    String par = methodParameterTypes[i] + " " + superPar;
                    srcMethod += par;
                    superString += superPar;
                }
                // Each parameter added a trailing comma, so the last character is cut before the
                // list is closed.
                srcMethod = srcMethod.substring(0, srcMethod.length() - 1) + "){";
                superString = superString.substring(0, superString.length() - 1) + ");";
            } else {
                srcMethod += "(){";
                superString += "();";
            }
            // A command with a return value forwards super's result; without the return the
            // generated method would not compile.
            if (addHookCmd.haveRetrun()) {
                superString = "return " + superString;
            }
            srcMethod += superString + "}";
            LogPl.d(TAG, mClassName + " addMethod srcMethod:" + srcMethod);
            LogPl.d(TAG, mClassName + " addMethod superString:" + superString);
            // The source is compiled against this class, so the type names taken from the command
            // must resolve in the class pool.
            CtMethod ctMethod = CtNewMethod.make(
                    srcMethod,
                    mCtClass);
            mCtClass.addMethod(ctMethod);
            // The new method is hooked like a found one, so the hook runs before or after the
            // super call.
            hookMethod(ctMethod, addHookCmd);
        } catch (Throwable e) {
            LogPl.e(TAG, mClassName + " addMethod error:", e);
        }
    }


    /**
     * 注入成员变量
     */
    public void injectField() {
        try {
            // ADD_FIELD_MAP is keyed by the fully qualified class name; a class without an entry
            // gets no fields.
            List<InjectField> list = Constant.ADD_FIELD_MAP.get(mClassName);
            if (list != null) {
                LogPl.d(TAG, "injectField to mCtClass.name:" + mClassName + " list=" + Arrays.toString(list.toArray()));
                for (InjectField injectField : list) {
                    CtField ctField = new CtField(injectField.type, injectField.name, mCtClass);
                    ctField.setModifiers(injectField.modifiers);
                    // A failure on one field ends the loop, and the fields added before it stay in
                    // the class.
                    mCtClass.addField(ctField, injectField.initializer);
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, "injectField error:" + e);
        }
    }

    @Override
    public byte[] toBytecode() throws IOException, CannotCompileException {
        // Javassist freezes the class after writing it, so any later edit needs another defrost.
        return mCtClass.toBytecode();
    }

    @Override
    public void detach() {
        // After this the CtClass is removed from its pool and should not be used again.
        mCtClass.detach();
    }

    private void injectSuperClass() {
        try {
            String superName = mCtClass.getClassFile2().getSuperclass();
            if (superName != null && superName.length() > 0) {
                LogPl.d(TAG, "supername:" + superName);
                // Only a direct superclass listed as a key is replaced; a mapped class further up
                // the hierarchy is left alone.
                if (Constant.FRAGMENT_ACTIVITY_MAP.containsKey(superName)) {
                    LogPl.d(TAG, "superName replace: mCtClass:" + mClassName + " superName:" + superName + " replace to " + Constant.FRAGMENT_ACTIVITY_MAP.get(superName));
                    // The replacement is fetched by its mapped name from the shared pool held in
                    // MyInject.
                    mCtClass.setSuperclass(MyInject.pool.getCtClass(Constant.FRAGMENT_ACTIVITY_MAP.get(superName)));
                    mCtClass.getClassFile2().getSuperclass();
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, mClassName + " get super class error:", e);
        }
    }

    private void initInterfaceInfo() {
        try {
            String[] interfaceInfos = mCtClass.getClassFile2().getInterfaces();
            for (String inter : interfaceInfos) {
                // The comparison uses the binary name with $, which is how class files store
                // nested interface names.
                if ("android.view.View$OnClickListener".equals(inter)) {
                    mIsClickInter = true;
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, mClassName + " get interface class error:", e);
        }
    }


    private void checkMthod(CtMethod ctMethod) {
        // Replacement runs before insertion, so the inserted hook code is not itself scanned for
        // calls to replace.
        replaceMthod(ctMethod);
        insertMthod(ctMethod);
    }

    /**
     * 插入自定义增加的代码
     */
    private void insertMthod(CtMethod ctMethod) {
        try {
            // Every command is tried against the method, so one method can receive several hooks;
            // an exception stops the remaining commands for this method.
            for (HookCmd hookCmd : Constant.HOOK_METHOD_LIST) {
                String[] types = InjectUtils.getParameterTypes(ctMethod.getMethodInfo2().getDescriptor());
                if (hookCmd.getMethodName().equals(ctMethod.getName()) && types.length == hookCmd.getMethodParameterTypes().length) {
                    boolean needHook = true;
                    for (int i = 0; i < types.length; ++i) {
                        if (types[i] != null && !types[i].equals(hookCmd.getMethodParameterTypes()[i])) {
                            needHook = false;
                            break;
                        }
                    }
                    if (needHook) {
                        LogPl.d(TAG, "insertMthod: " + ctMethod.getName() + "(" + Arrays.toString(types) + ")  with class:" + mClassName);
                        hookMethod(ctMethod, hookCmd);
                    }
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, "insertMthod getParameterTypes error:" + mClassName, e);
        }
    }

    /**
     * 查看某个方法是否更换某个类的实现逻辑
     */
    private void replaceMthod(CtMethod ctMethod) {
        // The parsed types and name are used only in the log lines.
        final String[] types = InjectUtils.getParameterTypes(ctMethod.getMethodInfo2().getDescriptor());
        final String ctMethodName = ctMethod.getName();
        LogPl.d(TAG, "replaceMthod instrument start:" + ctMethodName + "(" + Arrays.toString(types) + ")");
        try {
            // instrument visits each method call expression in the body and calls edit for it; a
            // replace made inside edit rewrites only that call site.
            ctMethod.instrument(new ExprEditor() {//对方法进行扫描并查找需要替换的方法调用的语句
                @Override
                public void edit(MethodCall methodCall) throws CannotCompileException {

                    final String methodCallClassName = methodCall.getClassName();
                    final String methodCallMethodName = methodCall.getMethodName();
                    // Errors are caught per call site, so one failing call does not stop the scan
                    // of the rest of the method.
                    try {
                        LogPl.d(TAG, "replaceMthod instrument MethodCall :" + methodCallClassName + "." + methodCallMethodName);
                        instrumentMethod(methodCall);
                    } catch (Throwable e) {
                        LogPl.e(TAG, "replaceMthod instrument MethodCall :" + methodCallClassName + "." + methodCallMethodName, e);
                    }
                }
            });
        } catch (CannotCompileException e) {
            LogPl.e(TAG, "replaceMthod instrument :" + ctMethodName + "(" + Arrays.toString(types) + ")", e);
        }
        LogPl.d(TAG, "replaceMthod instrument end:" + ctMethodName + "(" + Arrays.toString(types) + ")");
    }


    /**
     * 把android中的某些方法替换成自己实现
     */
    private void instrumentMethod(MethodCall methodCall) {
        String methodCallMethodName = methodCall.getMethodName();
        // The table maps a called method name to a second map from declaring class name to
        // replacement method name; a name with no table, or an empty one, leaves the call
        // unchanged.
        Map<String, String> map = Constant.REPLACE_CLASS_METHOD_MAP.get(methodCallMethodName);
        if (map == null || map.isEmpty()) {
            return;
        }
        CtMethod method = null;
        CtClass returnType = null;
        try {
            // Resolving the called method needs its class in the pool; if it cannot be found, the
            // call is left unchanged.
            method = methodCall.getMethod();
            returnType = method.getReturnType();
        } catch (NotFoundException e) {
            LogPl.e(TAG, "replaceMthod instrumentMethod NotFoundException:", e);
            return;
        }
        CtClass cls = method.getDeclaringClass();

        // An exact match on the declaring class wins; otherwise the first entry in the map's
        // iteration order whose class is a superclass of the declaring class is used.
        String methodName = map.get(cls.getName());
        if (methodName == null) {
            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> enrty : entries) {
                CtClass superclass = null;
                String key = enrty.getKey();
                try {
                    superclass = MyInject.pool.get(key);
                    if (cls.subclassOf(superclass)) {
                        methodName = enrty.getValue();
                        break;
                    }
                } catch (NotFoundException e) {
                    // A table class that the pool cannot find is logged and skipped, and the
                    // search continues with the next entry.
                    LogPl.e(TAG, "replaceMthod instrumentMethod not find class:" + key, e);
                }
            }
        }
        if (methodName != null) {
            String replaceString = "";
            // For a non-void call, $_ takes the replacement's result, so the call site still
            // yields a value.
            if (!returnType.equals(CtClass.voidType)) {
                replaceString += "$_=";
            }
            replaceString += Constant.JANALYTICS_PLUGIN_SDK_INTERFACE + "." + methodName + "(";
            try {
                int parameterSize = method.getParameterTypes().length;
                // $0 is the call target and $1 to $n are its arguments, so the loop runs to n
                // inclusive; a two-argument call returning a value becomes $_= followed by the
                // interface call name($0,$1,$2);.
                for (int i = 0; i <= parameterSize; i++) {
                    replaceString = replaceString + "$" + i + ",";
                }
                replaceString = replaceString.substring(0, replaceString.length() - 1) + ");";
            } catch (Exception e) {
                // If the parameter types cannot be read, the string still ends at the open
                // parenthesis, so only the target $0 is passed.
                replaceString += "$0);";
            }
            LogPl.d(TAG, "replaceMthod instrumentMethod methodCmd String:" + replaceString);
            String className = methodCall.getClassName();
            try {
                // The replacement method must accept the target followed by the original
                // arguments.
                methodCall.replace(replaceString);
                LogPl.d(TAG, "replaceMthod instrumentMethod replace " + className + "." + methodCallMethodName + " with " + mClassName + "  successful!");
            } catch (Throwable e) {
                LogPl.e(TAG, "replaceMthod instrumentMethod replace " + className + "." + methodCallMethodName + " with " + mClassName, e);
            }
        }
    }

    private void hookMethod(CtMethod ctMethod, HookCmd hookCmd) {
        try {
            LogPl.d(TAG, "insertMthod hookMethod: " + hookCmd.getMethodName() + "(" + Arrays.toString(hookCmd.getMethodParameterTypes()) + ")  with class:" + mClassName);

            // Builds one call to the SDK interface: $0 first, then $_ only for after-hooks that
            // ask for the return value, then $1 to $n; a one-parameter method gives
            // name($0,$_,$1); after and name($0,$1); before.
            String hookString = Constant.JANALYTICS_PLUGIN_SDK_INTERFACE + "." + hookCmd.getInsertMethodName() + "(";
            // Because $0, always comes first, trimming the last comma never removes the open
            // parenthesis.
            hookString += "$0,";
            if (!hookCmd.isInsertBefore()) {
                if (hookCmd.isNeedReturnArg()) {
                    hookString += "$_,";
                }
            }
            // n comes from the command, and the callers have already checked that it equals the
            // method's own parameter count.
            for (int i = 1; i <= hookCmd.getMethodParameterTypes().length; i++) {
                hookString += "$" + i + ",";
            }
            hookString = hookString.substring(0, hookString.length() - 1) + ")";
            hookString += ";";
            LogPl.d(TAG, "insertMthod hookMethod hookString:" + hookString + ",isBefore:" + hookCmd.isInsertBefore());
            // insertBefore runs the hook at entry; insertAfter runs it at each normal return,
            // where $_ holds the value being returned.
            if (hookCmd.isInsertBefore()) {
                ctMethod.insertBefore(hookString);
            } else {
                ctMethod.insertAfter(hookString);
            }
            LogPl.d(TAG, "insertMthod hookMethod " + hookCmd.getMethodName() + " with class:" + mClassName + "  successful!");
        } catch (Throwable e) {
            LogPl.e(TAG, "insertMthod hookMethod hook onClick error:" + mClassName, e);
        }
    }

}
