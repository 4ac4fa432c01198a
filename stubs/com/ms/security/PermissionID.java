// Stand-in for the Microsoft VM's permission names, which only that VM had.
package com.ms.security;

public class PermissionID {

	public static final PermissionID SYSTEM = new PermissionID();
	public static final PermissionID NETIO = new PermissionID();
}
