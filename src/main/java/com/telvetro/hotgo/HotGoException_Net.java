/*
 * Unchecked network error. HotGoConfig throws it for a null web body and for CDN write failures.
 */
package com.telvetro.hotgo;

/**
 * 网络异常
 *
 */
public class HotGoException_Net extends HotGoExceptionAbstract {
    public HotGoException_Net() {
        super();
    }

    public HotGoException_Net(String message) {
        super(message);
    }

    public HotGoException_Net(String message, Throwable cause) {
        super(message, cause);
    }

    public HotGoException_Net(Throwable cause) {
        super(cause);
    }
}
