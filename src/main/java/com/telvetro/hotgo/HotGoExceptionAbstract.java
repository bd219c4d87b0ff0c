/*
 * Unchecked base type for the HotGo errors. The constructors are package-private, so only classes
 * in this package can extend it.
 */
package com.telvetro.hotgo;

/**
 * HotGo 异常基类
 *
 */
public abstract class HotGoExceptionAbstract extends RuntimeException {

    HotGoExceptionAbstract() {
        super();
    }

    HotGoExceptionAbstract(String message) {
        super(message);
    }

    HotGoExceptionAbstract(String message, Throwable cause) {
        super(message, cause);
    }

    HotGoExceptionAbstract(Throwable cause) {
        super(cause);
    }
}
