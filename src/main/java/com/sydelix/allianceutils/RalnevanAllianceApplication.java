package com.sydelix.allianceutils;

import android.app.Application;

/**
 * Application base class of the SDK (RalnevanApplication extends it). The channel of this build
 * needs no set-up at application start, so it adds nothing to Application.
 */
public class RalnevanAllianceApplication extends Application {
}
