package me.quanebex.speech;

public final class R {

    private R() {
    }
}
