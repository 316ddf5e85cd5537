package com.bradalin.cloudservice;

import com.bradalin.activator.MXActivator;

/**
 * Provisioning of older MXCHIP modules, through EasyLink as MXActivator does.
 */
class MXLegacyActivator extends MXActivator {
}
