package com.bradalin.activator;

/**
 * Provisioning of HF modules through the hiflying smart link, as HFV3Activator does.
 */
public class HFActivator extends HFV3Activator {
}
