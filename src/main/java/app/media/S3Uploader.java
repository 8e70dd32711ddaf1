/*
 * Starts a background upload of a file to an S3 bucket under the given key and passes progress to
 * the caller's listener. If starting the transfer throws, an alert activity tells the user that
 * the file is incompatible.
 */
package app.media;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;

import java.io.File;

import beltavel.main.R;
import beltavel.main.alerts.Alert;

import app.util.AppUtils;

public class S3Uploader {

    public static void upload(Context context, String destinationName, File input, TransferListener listener) {
        AmazonS3 s3 = AppUtils.createS3Client();
        TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(context)
                        .s3Client(s3)
                        .build();
        // The transfer utility needs this handler registered before an upload starts, so that
        // transfers can pause and resume when the network drops.
        TransferNetworkLossHandler.getInstance(context);
        try {
            TransferObserver observer = transferUtility.upload(
                    "example-file-bucket",
                    destinationName,
                    input
            );
            observer.setTransferListener(listener);
        } catch (Exception e) {
            Intent toAlert = new Intent(context, Alert.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            toAlert.putExtra("title", context.getString(R.string.incompatibleFileTitle));
            toAlert.putExtra("message", context.getString(R.string.incompatibleFile));
            context.startActivity(toAlert);
        }
    }
}
