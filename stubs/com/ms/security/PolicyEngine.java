// Stand-in for the Microsoft VM's security policy engine, which only that VM had:
// a permission asked for is granted by the host's own security settings, so nothing is done here.
package com.ms.security;

public class PolicyEngine {

	public static void assertPermission(PermissionID permission) {
	}
}
