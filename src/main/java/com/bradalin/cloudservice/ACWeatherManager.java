package com.bradalin.cloudservice;

import com.bradalin.service.ACWeatherMgr;

/**
 * Weather data (no call of it is used).
 */
class ACWeatherManager implements ACWeatherMgr {
}
