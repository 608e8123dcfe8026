/*
 * Defines a no-argument, no-result action that the settings buttons run as callbacks.
 */
package com.valsavan.luciddream.ui.main.view;

@FunctionalInterface
public interface VoidFunction {
    void act();
}
