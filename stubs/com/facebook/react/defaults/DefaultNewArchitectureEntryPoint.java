// Stand-in for React Native's DefaultNewArchitectureEntryPoint: there is no Fabric renderer here.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static final boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
