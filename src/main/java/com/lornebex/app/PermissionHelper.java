/*
 * Permission queries: whether the app's package requests a given permission, and whether every
 * permission in a list is currently granted.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.collections.CollectionsKt;

import unnamed.PermissionCompat;

public final class PermissionHelper {
	public static boolean isPermissionRequested(Context context, String permission) {
		String[] permissions;
		try  {
			// API 33+ needs the PackageInfoFlags overload.
			final var packageInfo = (Build.VERSION.SDK_INT >= 33 ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS)) : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS));
			permissions = (packageInfo == null ? null : packageInfo.requestedPermissions);
		} catch (Exception e) {
			permissions = null;
		}
		// A null or empty list of requested permissions gives false; otherwise the result is an
		// exact name match.
		return !(permissions == null || permissions.length == 0) && CollectionsKt.listOf(permissions).contains(permission);
	}
	public static boolean hasAllPermissions(Context context, String[] permissions) {
		for (final var permission : permissions)  {
			// An empty array returns true.
			if (PermissionCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
