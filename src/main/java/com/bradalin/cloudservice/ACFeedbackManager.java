package com.bradalin.cloudservice;

import com.bradalin.service.ACFeedbackMgr;

/**
 * User feedback (no call of it is used).
 */
class ACFeedbackManager implements ACFeedbackMgr {
}
