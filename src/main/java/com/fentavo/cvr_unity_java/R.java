package com.fentavo.cvr_unity_java;

public final class R {
    private R() {}
}
