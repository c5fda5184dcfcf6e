/*
 * Implemented by iron golems to expose their GolemState, and GolemController skips golems that
 * lack it.
 */
package com.galdalix.v1_21_11_mojmap.role;

public interface GolemHolder {
    GolemState galdalix$golemState();
}
