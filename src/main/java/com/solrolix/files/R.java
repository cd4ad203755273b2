package com.solrolix.files;

public final class R {
    private R() {}
}
