package com.bradalin.service;

/**
 * Weather data.
 */
public interface ACWeatherMgr {
}
