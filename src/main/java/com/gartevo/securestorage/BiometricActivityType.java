package com.gartevo.securestorage;

/** What BiometricActivity is started for. */
public enum BiometricActivityType {
    REGISTER_SECRET,
    LOAD_SECRET,
    REMOVE_SECRET,
    JUST_AUTHENTICATE
}
