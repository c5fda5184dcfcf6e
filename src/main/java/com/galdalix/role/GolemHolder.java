/*
 * Exposes the per-golem GolemState that GolemController reads and updates.
 */
package com.galdalix.role;

public interface GolemHolder {
    GolemState galdalix$golemState();
}
