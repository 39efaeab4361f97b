package me.quanebex.ai;

public final class R {

    private R() {
    }
}
