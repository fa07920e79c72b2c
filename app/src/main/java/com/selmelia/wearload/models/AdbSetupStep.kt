/*
 * Setup stages of an ADB flow, declared from preparation through finished.
 */
package com.selmelia.wearload.models

enum class AdbSetupStep {
    PREPARATION,
    PAIRING_SCAN,
    CONNECTION,
    INSTALL_AND_GRANT,
    FINISHED
}
