/*
 * Contract for one class's bytecode rewriter: config edits it, toBytecode returns the result,
 * detach releases it.
 */
package cn.jiguang.analytics.plugin.util;

import java.io.IOException;

import javassist.CannotCompileException;

/**
 * 字节注入接口
 */

public interface InjectCtClassInf {
    /**
     * 具体的字节注入实现，在该方法中进行处理，需要注入哪些方法，什么方法等
     */
    void config();

    byte[] toBytecode() throws IOException, CannotCompileException;

    void detach();
}
