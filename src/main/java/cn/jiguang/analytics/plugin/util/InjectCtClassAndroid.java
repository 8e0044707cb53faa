/*
 * Inserts analytics hooks into the methods of classes listed by name in
 * Constant.ANDRIOD_SPECIFIED_CLASS, using the same matching and hook building as InjectCtClass.
 * config thaws the class and, for each method it declares, only inserts the hooks listed for this
 * class name. The helpers for fields, superclass replacement, interface checks and call
 * replacement hold the same logic as in InjectCtClass. toBytecode gives the rewritten bytes, and
 * detach then frees the class from its pool.
 */
package cn.jiguang.analytics.plugin.util;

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
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.gradle.api.Project;

/**
 * 注入到特定的class
 */

public class InjectCtClassAndroid implements InjectCtClassInf {
    private static final String TAG = "InjectCtClassAndroid";
    private CtClass mCtClass;
    private String mClassName;
    private Project mProject;
    /**
     * Becomes true in initInterfaceInfo when the class file lists View$OnClickListener directly.
     */
    private boolean mIsClickInter;

    public InjectCtClassAndroid(Project project, CtClass ctClass) {
        this.mCtClass = ctClass;
        this.mProject = project;
        mClassName = ctClass.getName();
        LogPl.d(TAG, "inject mCtClass:" + mClassName);
    }

    @Override
    public void config() {
        // A class already written by Javassist is frozen and would throw on edit, so it is thawed
        // first.
        if (mCtClass.isFrozen()) {
            mCtClass.defrost(); //解冻
        }
        // Only methods declared in this class are matched; inherited methods are not hooked here.
        CtMethod[] methods = mCtClass.getDeclaredMethods();
        for (CtMethod ctMethod : methods) {
            checkMthod(ctMethod);
        }
    }


    /**
     * 注入成员变量
     */
    public void injectField() {
        try {
            // The lookup uses the fully qualified class name; with no entry nothing is added.
            List<InjectField> list = Constant.ADD_FIELD_MAP.get(mClassName);
            if (list != null) {
                LogPl.d(TAG, "injectField to mCtClass.name:" + mClassName + " list=" + Arrays.toString(list.toArray()));
                for (InjectField injectField : list) {
                    CtField ctField = new CtField(injectField.type, injectField.name, mCtClass);
                    ctField.setModifiers(injectField.modifiers);
                    mCtClass.addField(ctField, injectField.initializer);
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, "injectField error:" + e);
        }
    }

    @Override
    public byte[] toBytecode() throws IOException, CannotCompileException {
        // Writing the bytes freezes the class again in Javassist.
        return mCtClass.toBytecode();
    }

    @Override
    public void detach() {
        // The CtClass leaves its pool here and must not be edited afterwards.
        mCtClass.detach();
    }

    private void injectSuperClass() {
        try {
            String superName = mCtClass.getClassFile2().getSuperclass();
            if (superName != null && superName.length() > 0) {
                LogPl.d(TAG, "supername:" + superName);
                // Only a superclass that is a key in the map is swapped for its mapped class from
                // the MyInject pool.
                if (Constant.FRAGMENT_ACTIVITY_MAP.containsKey(superName)) {
                    LogPl.d(TAG, "superName replace: mCtClass:" + mClassName + " superName:" + superName + " replace to " + Constant.FRAGMENT_ACTIVITY_MAP.get(superName));
                    mCtClass.setSuperclass(MyInject.pool.getCtClass(Constant.FRAGMENT_ACTIVITY_MAP.get(superName)));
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
                // Class files name nested types with $, so the binary form is compared.
                if ("android.view.View$OnClickListener".equals(inter)) {
                    mIsClickInter = true;
                }
            }
        } catch (Throwable e) {
            LogPl.e(TAG, mClassName + " get interface class error:", e);
        }
    }


    private void checkMthod(CtMethod ctMethod) {
        // Per method, only hook insertion is done; no call sites are rewritten on this path.
        insertMthod(ctMethod);
    }

    /**
     * 插入自定义增加的代码
     */
    private void insertMthod(CtMethod ctMethod) {
        try {
            // Each listed class has its own command list; for a class with no entry the loop
            // throws, the catch logs it and the method stays unchanged.
            List<HookCmd> hookCmdList = Constant.ANDRIOD_SPECIFIED_CLASS.get(mClassName);
            for (HookCmd hookCmd : hookCmdList) {
                String[] types = InjectUtils.getParameterTypes(ctMethod.getMethodInfo2().getDescriptor());
                // A method matches on name, parameter count and each parsed type, and a null
                // parsed type is treated as matching.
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
        final String[] types = InjectUtils.getParameterTypes(ctMethod.getMethodInfo2().getDescriptor());
        final String ctMethodName = ctMethod.getName();
        try {
            // Each method call in the body is passed to edit, and each one's errors are logged on
            // their own so the scan continues.
            ctMethod.instrument(new ExprEditor() {//对方法进行扫描并查找需要替换的方法调用的语句
                @Override
                public void edit(MethodCall methodCall) throws CannotCompileException {

                    final String methodCallClassName = methodCall.getClassName();
                    final String methodCallMethodName = methodCall.getMethodName();
                    try {
                        instrumentMethod(methodCall);
                    } catch (Throwable e) {
                        LogPl.e(TAG, "replaceMthod instrument MethodCall :" + methodCallClassName + "." + methodCallMethodName, e);
                    }
                }
            });
        } catch (CannotCompileException e) {
            LogPl.e(TAG, "replaceMthod instrument :" + ctMethodName + "(" + Arrays.toString(types) + ")", e);
        }
    }


    /**
     * 把android中的某些方法替换成自己实现
     */
    private void instrumentMethod(MethodCall methodCall) {
        String methodCallMethodName = methodCall.getMethodName();
        Map<String, String> map = Constant.REPLACE_CLASS_METHOD_MAP.get(methodCallMethodName);
        // Only call names present in REPLACE_CLASS_METHOD_MAP with a non-empty table are
        // considered.
        if (map == null || map.isEmpty()) {
            return;
        }
        CtMethod method = null;
        CtClass returnType = null;
        try {
            method = methodCall.getMethod();
            returnType = method.getReturnType();
        } catch (NotFoundException e) {
            LogPl.e(TAG, "replaceMthod instrumentMethod NotFoundException:", e);
            return;
        }
        CtClass cls = method.getDeclaringClass();

        // The declaring class is tried by exact name, then against each table class as a possible
        // superclass, taking the first hit.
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
                    LogPl.e(TAG, "replaceMthod instrumentMethod not find class:" + key, e);
                }
            }
        }
        if (methodName != null) {
            String replaceString = "";
            // Non-void calls assign the replacement's result to $_ so the surrounding expression
            // keeps its value.
            if (!returnType.equals(CtClass.voidType)) {
                replaceString += "$_=";
            }
            replaceString += Constant.JANALYTICS_PLUGIN_SDK_INTERFACE + "." + methodName + "(";
            try {
                int parameterSize = method.getParameterTypes().length;
                // The loop includes n because $0 is the target; a one-argument void call becomes
                // the interface call name($0,$1);.
                for (int i = 0; i <= parameterSize; i++) {
                    replaceString = replaceString + "$" + i + ",";
                }
                replaceString = replaceString.substring(0, replaceString.length() - 1) + ");";
            } catch (Exception e) {
                // If the types cannot be read, only $0 is passed.
                replaceString += "$0);";
            }
            LogPl.d(TAG, "replaceMthod instrumentMethod methodCmd String:" + replaceString);
            String className = methodCall.getClassName();
            try {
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

            // The hook call gets $0, then $_ for after-hooks needing the result, then the method
            // arguments $1 to $n; the trailing comma is cut before closing.
            String hookString = Constant.JANALYTICS_PLUGIN_SDK_INTERFACE + "." + hookCmd.getInsertMethodName() + "(";
            hookString += "$0,";
            if (!hookCmd.isInsertBefore()) {
                if (hookCmd.isNeedReturnArg()) {
                    hookString += "$_,";
                }
            }
            for (int i = 1; i <= hookCmd.getMethodParameterTypes().length; i++) {
                hookString += "$" + i + ",";
            }
            hookString = hookString.substring(0, hookString.length() - 1) + ")";
            hookString += ";";
            LogPl.d(TAG, "insertMthod hookMethod hookString:" + hookString + ",isBefore:" + hookCmd.isInsertBefore());
            // An after-hook runs on each normal return, where $_ is the value being returned; a
            // before-hook runs at method entry.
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
