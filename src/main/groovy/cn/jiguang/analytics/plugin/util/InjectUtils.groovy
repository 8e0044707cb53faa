/*
 * Turns a JVM method descriptor into an array of Java-style parameter type names, for example
 * "(I[Ljava/lang/String;)V" into ["int", "java.lang.String[]"]. getParameterTypes sizes the array
 * with Javassist's parameter count, then calls toCtClass once per type, each call resuming where
 * the last stopped.
 */
package cn.jiguang.analytics.plugin.util

import javassist.CtClass
import javassist.NotFoundException
import javassist.bytecode.Descriptor

class InjectUtils {

    static String[] getParameterTypes(String desc) {
        // A descriptor without '(' has no parameter list, so null is returned.
        if (desc.charAt(0) != '(') {
            return null
        }

        int num = numOfParameters(desc)
        // The size comes from the descriptor's own count, so the final call that meets ')' returns
        // before writing and never indexes past the end.
        String[] args = new String[num]
        int n = 0
        int i = 1
        // toCtClass returns -1 once it reaches ')'
        do {
            i = toCtClass(desc, i, args, n++)
        } while (i > 0)
        return args
    }

    static int numOfParameters(String desc) {
        return Descriptor.numOfParameters(desc)
    }

    /**
     * Reads one type starting at i, stores its dotted name in args[n], and returns the index just
     * after it.
     */
    private static int toCtClass(String desc, int i, String[] args, int n) throws NotFoundException {
        int i2
        String name
        int arrayDim = 0
        char c = desc.charAt(i)
        while (c == '[') {
            ++arrayDim
            c = desc.charAt(++i)
        }

        if (c == 'L') {
            i2 = desc.indexOf(';', ++i)
            // i2 is moved past ';' so the next call starts at the following type.
            name = desc.substring(i, i2++).replace('/', '.')
        } else {
            CtClass t = toPrimitiveClass(c)
            if (t == null) {
                return -1
            }

            i2 = i + 1
            if (arrayDim == 0) {
                args[n] = t.getName()
                return i2
            }

            name = t.getName()
        }

        if (arrayDim > 0) { //只要类型存在Array就走这里
            while (arrayDim-- > 0) {
                name += "[]"
            }
        }

        args[n] = name

        return i2
    }

    /**
     * Any character other than the nine primitive codes, including ')', gives null.
     */
    static CtClass toPrimitiveClass(char c) {
        CtClass type = null
        switch (c) {
            case 'Z':
                type = CtClass.booleanType
                break
            case 'C':
                type = CtClass.charType
                break
            case 'B':
                type = CtClass.byteType
                break
            case 'S':
                type = CtClass.shortType
                break
            case 'I':
                type = CtClass.intType
                break
            case 'J':
                type = CtClass.longType
                break
            case 'F':
                type = CtClass.floatType
                break
            case 'D':
                type = CtClass.doubleType
                break
            case 'V':
                type = CtClass.voidType
                break
        }

        return type
    }
}
