package me.quanebex.material3;

public final class R {

    private R() {
    }
}
