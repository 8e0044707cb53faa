/*
 * Checks InjectUtils.getParameterTypes on descriptors: primitive letters map to Java names, arrays
 * gain one [] per dimension, object types use dots but keep $, no parameters give an empty array,
 * and a string without parentheses gives null.
 */
package cn.jiguang.analytics.plugin.util

import static org.junit.Assert.*

import org.junit.Test

class InjectUtilsTest {

    @Test
    void parameterTypesAreReadFromADescriptor() {
        assertArrayEquals(['int', 'boolean', 'char', 'byte', 'short', 'long', 'float', 'double'] as String[],
                InjectUtils.getParameterTypes('(IZCBSJFD)V'))
        assertArrayEquals(['java.lang.String[]', 'int[][]', 'android.view.View', 'android.widget.TabHost$TabSpec'] as String[],
                InjectUtils.getParameterTypes('([Ljava/lang/String;[[ILandroid/view/View;Landroid/widget/TabHost$TabSpec;)Z'))
        assertArrayEquals([] as String[], InjectUtils.getParameterTypes('()V'))
        assertNull(InjectUtils.getParameterTypes('V'))
    }
}
