package me.quanebex.rikkahub.web;

public final class R {

    private R() {
    }
}
