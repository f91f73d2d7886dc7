package com.dalmevia.fentavo.Manifest;

public final class R {
    private R() {}
}
