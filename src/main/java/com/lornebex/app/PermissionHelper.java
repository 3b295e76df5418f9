package com.lornebex.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import unnamed.PermissionCompat;

public final class PermissionHelper {
	public static boolean isPermissionRequested(Context context, String permission) {
		String[] permissions;
		try  {
			// 4096 is PackageManager.GET_PERMISSIONS. API 33+ needs the PackageInfoFlags overload.
			final var packageInfo = (Build.VERSION.SDK_INT >= 33 ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(4096L)) : context.getPackageManager().getPackageInfo(context.getPackageName(), 4096));
			permissions = (packageInfo == null ? null : packageInfo.requestedPermissions);
		} catch (Exception e) {
			permissions = null;
		}
		// Returns false if the lookup fails or the manifest requests no permissions.
		return !(permissions == null || permissions.length == 0) && ((new ArrayList<>((CollectionsKt.listOf((Object[]) permissions)))).contains(permission));
	}
	public static boolean hasAllPermissions(Context context, String[] permissions) {
		for (final var permission : permissions)  {
			// 0 is PERMISSION_GRANTED. An empty array returns true.
			if (PermissionCompat.checkSelfPermission(context, permission) != 0) {
				return false;
			}
		}
		return true;
	}
}
