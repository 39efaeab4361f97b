package me.quanebex.hugeicons;

public final class R {

    private R() {
    }
}
