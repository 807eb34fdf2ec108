/*
 * Copies the update dialog's layout, view id, string and style constants into nested holders, so
 * code in this package reads them under fixed names.
 */
package app.update;

import com.melbenix.shop.R;

/**
 * The update dialog's resources under the names BaseApkUpdateDialog uses.
 */
final class AppResources {
    static final class Layouts {
        static final int dialog_update = R.layout.dialog_update;
    }

    /**
     * A renamed or removed resource fails to compile here rather than at each place that uses it.
     */
    static final class Ids {
        static final int tv_dialogTitle = R.id.tv_dialogTitle;
        static final int dialog_message = R.id.dialog_message;
        static final int dialog_ok = R.id.dialog_ok;
        static final int dialog_no = R.id.dialog_no;
        static final int cb_versionNoUpdate = R.id.cb_versionNoUpdate;
    }

    static final class Strings {
        static final int exit = R.string.exit;
        static final int no_permission = R.string.no_permission;
        static final int unknown_exception = R.string.unknown_exception;
        static final int download_service_disconnected = R.string.download_service_disconnected;
    }

    static final class Styles {
        static final int ApkUpdateDialog = R.style.ApkUpdateDialog;
    }
}
