/*
 * Answers whether a permission, or every one of a set, is granted, using
 * Context.checkCallingOrSelfPermission. Both public checks validate their arguments first,
 * throwing IllegalArgumentException, and then share one private helper.
 */
package jp.co.telvezo.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Android パーミッションチェックのユーティリティ
 *
 */
public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getSimpleName();

    /**
     * パーミッションチェック
     * @param context Context
     * @param permission パーミッション名
     * @return 許可されたら true
     */
    public static boolean check(Context context, String permission) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        if (permission == null) {
            throw new IllegalArgumentException("permission must be not null.");
        }

        return checkImpl(context, permission);
    }

    /**
     * パーミッションチェック
     * @param context Context
     * @param permissions パーミッション名の配列
     * @return 全て許可されたら true
     */
    public static boolean check(Context context, String[] permissions) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        if (permissions == null) {
            throw new IllegalArgumentException("permissions must be not null.");
        }
        if (permissions.length <= 0) {
            throw new IllegalArgumentException("permissions must be not empty.");
        }

        // Stops at the first denied entry and logs its name, so later entries are not checked;
        // e.g. {A, B, C} with B denied returns false without asking about C.
        for (String permission : permissions) {
            if (!checkImpl(context, permission)) {
                Log.i(TAG, "permission denied: " + permission);
                return false;
            }
        }

        return true;
    }

    private static boolean checkImpl(Context context, String permission) {
        // Grants if either the process making the current IPC call or this app's own process holds
        // the permission.
        int result = context.checkCallingOrSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

}
