package me.quanebex.document;

public final class R {

    private R() {
    }
}
