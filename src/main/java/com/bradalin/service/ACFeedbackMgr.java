package com.bradalin.service;

/**
 * User feedback.
 */
public interface ACFeedbackMgr {
}
