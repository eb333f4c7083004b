/*
 * Unchecked base exception whose constructors pass message and cause straight to RuntimeException,
 * so throwing it needs no throws clause.
 */
package com.nordetor.dmyygjyb.exception;

/**
 * 异常基类
 */
public class BaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BaseException() {
        super();
    }

    public BaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseException(String detailMessage) {
        super(detailMessage);
    }

    public BaseException(Throwable throwable) {
        super(throwable);
    }

}
