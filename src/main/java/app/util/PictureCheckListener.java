package app.util;

/**
 * Told by AppUtils.checkProfilePicture when a profile picture passed the checks; called on the
 * background thread of the check.
 */
public interface PictureCheckListener {
    void onPictureApproved(String localPath);
}
