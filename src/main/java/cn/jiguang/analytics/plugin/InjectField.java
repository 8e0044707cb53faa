/*
 * Immutable bundle of the type, name, modifier bits and initializer needed to build a new
 * Javassist field.
 */
package cn.jiguang.analytics.plugin;

import javassist.CtClass;
import javassist.CtField;

public class InjectField  {
    public final CtClass type;

    public final String name;

    public final int modifiers;

    public final CtField.Initializer initializer;
    public InjectField(CtClass type, String name, int modifiers, CtField.Initializer initializer) {
        this.type = type;
        this.name = name;
        this.modifiers = modifiers;
        this.initializer = initializer;
    }

    @Override
    public String toString() {
        // Modifiers print in binary, so Modifier.PRIVATE | Modifier.STATIC, which is 2 | 8 = 10,
        // shows as 1010.
        return "InjectField{" +
                "type=" + type.getName() +
                ", name='" + name + '\'' +
                ", modifiers=" + Integer.toBinaryString(modifiers) +
                ", initializer=" + initializer +
                '}';
    }
}
