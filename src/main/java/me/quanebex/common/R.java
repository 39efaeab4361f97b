package me.quanebex.common;

public final class R {

    private R() {
    }
}
