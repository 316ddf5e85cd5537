package com.bradalin.cloudservice;

import com.bradalin.service.ACRankingMgr;

/**
 * Rankings (no call of it is used).
 */
class ACRankingManager implements ACRankingMgr {
}
