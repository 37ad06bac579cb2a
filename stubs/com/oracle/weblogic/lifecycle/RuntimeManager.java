// Stand-in for the lifecycle manager's runtime manager service, which plug-ins may inject.
package com.oracle.weblogic.lifecycle;

import org.jvnet.hk2.annotations.Service;

@Service
public class RuntimeManager {
}
