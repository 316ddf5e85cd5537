// Stand-in for a chip provisioning library that can't be had (README, "Stand-ins").
package com.bradalin.activator;

/**
 * Stand-in: the Qualcomm LTLink chip's provisioning library is named nowhere in the project and no registry
 * serves it, so this activator provisions through the smart-link stand-in, as HFV8Activator does.
 */
public class QCLTLinkActivator extends HFV8Activator {
}
