/*
 * Rewrites one class's bytecode with Javassist during a Gradle build, driven by the tables in
 * Constant. config() thaws the class and then does four things in turn: it adds the fields listed
 * for the class, swaps the superclass if it appears in FRAGMENT_ACTIVITY_MAP, records whether the
 * class implements View.OnClickListener, and edits every declared method. Each method edit inserts
 * at most one SDK hook and redirects matching call sites to static calls on the SDK interface
 * class. The caller is expected to run config() before toBytecode(), and detach() afterwards,
 * because detaching drops the class from its pool.
 */
package cn.jiguang.analytics.plugin.util

import cn.jiguang.analytics.android.api.aop.Constant
import cn.jiguang.analytics.plugin.HookCmd
import cn.jiguang.analytics.plugin.InjectField

import org.gradle.api.Project

import javassist.CannotCompileException
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.expr.ExprEditor
import javassist.expr.MethodCall

class InjectCtClass {
    private CtClass ctClass
    private Project project
    private boolean isClickInter

    InjectCtClass(Project project, CtClass ctClass) {
        this.ctClass = ctClass
        this.project = project
        println("inject ctClass:" + ctClass.name)
    }

    /**
     * Javassist refuses to modify a frozen class, and a class is frozen once its bytecode has been
     * written, so defrost comes first. Field and superclass changes run before the method edits.
     */
    public void config() {
        if (ctClass.isFrozen()) {
            ctClass.defrost()
        }
        injectField()
        injectSuperClass()
        initInterfaceInfo()
        CtMethod[] methods = ctClass.getDeclaredMethods()
        for (CtMethod ctMethod : methods) {
            checkMthod(ctMethod)
        }
    }

    public void injectField() {
        try {
            // The table is keyed by the fully qualified class name, and null means there are no
            // fields to add. Because the catch sits outside the loop, one failing field skips
            // every field after it.
            List<InjectField> list = Constant.ADD_FIELD_MAP.get(ctClass.name)
            if (list != null) {
                println("injectField to ctClass.name:" + ctClass.name + " list=" + list)
                for (InjectField injectField : list) {
                    CtField ctField = new CtField(injectField.type, injectField.name, ctClass)
                    ctField.setModifiers(injectField.modifiers)
                    // The initializer is compiled into the class's constructors by Javassist.
                    ctClass.addField(ctField,injectField.initializer)
                }
            }
        } catch (Throwable e) {
            project.logger.error("injectField error:" + e)
        }
    }

    public byte[] toBytecode() {
        return ctClass.toBytecode()
    }

    public void detach() {
        ctClass.detach()
    }

    private void injectSuperClass() {
        try {
            // The superclass comes back as a dotted Java name, or as null or empty when there is
            // none.
            String superName = ctClass.getClassFile2().superclass
            if (superName != null && superName.length() > 0) {
                println("supername:" + superName)
                if (Constant.FRAGMENT_ACTIVITY_MAP.containsKey(superName)) {
                    println("ctClass:" + ctClass.name + " superName:" + superName + " replace to " + Constant.FRAGMENT_ACTIVITY_MAP.get(superName))
                    // A replacement name missing from MyInject.pool throws, which lands in the
                    // catch below and leaves the superclass unchanged.
                    ctClass.setSuperclass(MyInject.pool.getCtClass(Constant.FRAGMENT_ACTIVITY_MAP.get(superName)))
                }
            }
        } catch (Exception e) {
            project.logger.error(ctClass.name + " get super class error:" + e)
            e.printStackTrace()
        }
    }

    private void initInterfaceInfo() {
        try {
            String[] interfaceInfos = ctClass.getClassFile2().getInterfaces()
            for (String inter : interfaceInfos) {
                // The $ is escaped because this is a Groovy string, and inner classes appear under
                // their binary name.
                if ("android.view.View\$OnClickListener".equals(inter)) {
                    isClickInter = true
                }
            }
        } catch (Exception e) {
            project.logger.error(ctClass.name + " get interface class error:" + e)
        }
    }

    private void checkMthod(CtMethod ctMethod) {
        try {
            // Parameter types come from the method descriptor, so two overloads with the same name
            // are told apart by their parameter types.
            def types = InjectUtils.getParameterTypes(ctMethod.getMethodInfo2().getDescriptor())
            for (HookCmd hookCmd : Constant.HOOK_METHOD_LIST) {
                if (hookCmd.methodName.equals(ctMethod.name) && types.size() == hookCmd.methodParameterTypes.size()) {
                    boolean needHook = true
                    for (int i = 0; i < types.size(); i++) {
                        // A null parsed type matches any expected type; only non-null mismatches
                        // rule out the HookCmd.
                        if (types[i] != null && !types[i].equals(hookCmd.methodParameterTypes[i])) {
                            needHook = false
                            break
                        }
                    }
                    if (needHook) {
                        hookMethod(ctMethod, hookCmd)
                        // Only the first matching HookCmd is applied, so a method gets at most one
                        // hook.
                        break
                    }
                }
            }
        } catch (Throwable e) {
            // A failed lookup is only logged, and call-site instrumentation below still runs.
            project.logger.error("getParameterTypes error:" + ctClass.name)
        }
        // edit is invoked once for every method call inside the body, and a CannotCompileException
        // here propagates out of config().
        ctMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                instrumentMethod(m)
            }
        })
    }

    private void instrumentMethod(MethodCall methodCall) {
        // The outer key is the invoked method's name; the inner map links a declaring class name
        // to an SDK method name.
        Map<String, String> map = Constant.REPLACE_CLASS_METHOD_MAP.get(methodCall.methodName)
        if (map == null || map.isEmpty()) {
            return
        }
        String methodName = null
        CtClass cls = methodCall.method.declaringClass
        // An exact class match wins; otherwise find takes the first entry whose class is cls or
        // one of its supertypes, in the map's iteration order.
        methodName = map.get(cls.name)

        if (methodName == null) {
            map.find {
                if (cls.subclassOf(MyInject.pool.get(it.key))) {
                    methodName = it.value
                    return true
                }
                return false
            }
        }
        if (methodName != null) {
            println("replace " + methodCall.className + "." + methodCall.methodName + " with " + ctClass.name)
            String replaceString = ''
            if (!methodCall.method.getReturnType().equals(CtClass.voidType)) {
                // For a non-void call the SDK result must be stored in $_, or the replaced
                // expression would lose its value.
                replaceString = '$_='
            }
            replaceString += Constant.JANALYTICS_PLUGIN_SDK_INTERFACE + '.' + methodName + "("
            try {
                int parameterSize = methodCall.getMethod().getParameterTypes().size()
                // $0 is the call target, $1..$n are the call arguments
                for(int i=0;i<=parameterSize;i++){
                    replaceString += '$' + i + ','
                }
                replaceString = replaceString.substring(0,replaceString.length()-1) + ');'
            } catch (Exception e) {
                // When the parameter types can't be resolved, only the call target is passed.
                replaceString += '$0);'
            }
            println("methodCmd String:" + replaceString)
            try {
                methodCall.replace(replaceString)
            } catch (Exception e) {
                project.logger.error("replace " + methodCall.className + "." + methodCall.methodName + " error:" + ctClass.name + "\nerror:" + e)
            }
        }
    }

    private void hookMethod(CtMethod ctMethod, HookCmd hookCmd) {
        try {
            // With needThis set, insertBefore false and one parameter, the result is
            // "Sdk.x(this,$_,$1);", where $_ is the method's return value inside insertAfter.
            String hookString = Constant.JANALYTICS_PLUGIN_SDK_INTERFACE  + '.' + hookCmd.insertMethodName + '('
            if (hookCmd.needThis) {
                hookString += 'this,'
            }
            if (!hookCmd.insertBefore) {
                hookString += '$_,'
            }
            for (int i = 1; i <= hookCmd.methodParameterTypes.size(); i++) {
                hookString += '$' + i + ','
            }
            // This drops the comma left after the last argument.
            hookString = hookString.substring(0, hookString.length() - 1) + ')'
            if (hookCmd.hookReturn) {
                // With hookReturn set, the inserted code returns the SDK call's result from the
                // hooked method.
                hookString = 'return ' + hookString + ';'
            } else {
                hookString += ';'
            }
            println("hookString:" + hookString + ",isBefore:" + hookCmd.insertBefore)
            if (hookCmd.insertBefore) {
                ctMethod.insertBefore(hookString)
            } else {
                ctMethod.insertAfter(hookString)
            }
            println("hook " + hookCmd.methodName + " with class:" + ctClass.name)
        } catch (Exception e) {
            project.logger.error("hook onClick error:" + ctClass.name + "\nerror:" + e)
        }
    }
}
