package com.telvetro.jean;

public final class R {

    private R() {
    }
}
