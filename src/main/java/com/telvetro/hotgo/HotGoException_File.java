/*
 * Unchecked file error. It wraps IOExceptions from writing split files, from stamp checks and from
 * copying assets.
 */
package com.telvetro.hotgo;

/**
 * 文件IO异常
 *
 */
public class HotGoException_File extends HotGoExceptionAbstract {
    public HotGoException_File() {
        super();
    }

    public HotGoException_File(String message) {
        super(message);
    }

    public HotGoException_File(String message, Throwable cause) {
        super(message, cause);
    }

    public HotGoException_File(Throwable cause) {
        super(cause);
    }
}
