package com.sydelix.alliance.utils;

import com.sydelix.advertise.utils.AdertiseMLog;

/**
 * Log gate of the alliance and payment classes. It is the same gate as AdertiseMLog: the static
 * d/i/w/e calls are inherited from it.
 */
public class AllianceMLog extends AdertiseMLog {
}
