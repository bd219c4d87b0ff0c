package com.telvetro.support;

public final class R {


    private R() {}

}
