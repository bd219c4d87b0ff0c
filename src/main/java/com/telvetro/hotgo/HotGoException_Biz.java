/*
 * Unchecked business error. HotGoConfig throws it when a config table download returns a null
 * body.
 */
package com.telvetro.hotgo;

/**
 * 业务异常
 *
 */
public class HotGoException_Biz extends HotGoExceptionAbstract {
    public HotGoException_Biz() {
        super();
    }

    public HotGoException_Biz(String message) {
        super(message);
    }

    public HotGoException_Biz(String message, Throwable cause) {
        super(message, cause);
    }

    public HotGoException_Biz(Throwable cause) {
        super(cause);
    }
}
