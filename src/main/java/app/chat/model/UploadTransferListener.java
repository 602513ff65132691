/*
 * Follows one S3 upload of a chat message attachment. On error it clears the message's archived
 * flag and removes its row id from the app's pendingIds, so the next sendPending uploads it again.
 * On completion it registers the upload with the server. Only when that succeeds does it mark the
 * message uploaded, save it and let the chat send its next pending items.
 */
package app.chat.model;

import app.device.api.ApiRequest;
import app.device.api.RegisterMediaUploadRequest;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

class UploadTransferListener implements TransferListener {

    final Chat2 chat;
    final ChatMessage message;
    UploadTransferListener(Chat2 chat, ChatMessage message) {
        this.chat = chat;
        this.message = message;
    }

    @Override
    public void onError(int id, Exception e) {
        System.out.println(WorldMessage.getInstance().getString(R.string.s3_failed) + e.getMessage());
        e.printStackTrace();
        // Released, so the next sendPending uploads the message again.
        message.setArchived(false);
        WorldMessage.getInstance().pendingIds.remove(Long.valueOf(message.getRowId()));
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // Logs the total size on every progress event, not the bytes sent so far.
        System.out.println(WorldMessage.getInstance().getString(R.string.upload_progress) + bytesTotal);
    }

    @Override
    public void onStateChanged(int id, TransferState newState) {
        // All other transfer states are ignored.
        if (newState.equals(TransferState.COMPLETED)) {
            // If registration fails, the message is left as it was and is not marked uploaded.
            new RegisterMediaUploadRequest(chat.getThread(), message.getGuid(), chat.getUsers(), (result, response) -> {
                if (result == ApiRequest.ResultCode.Success) {
                    // The archived flag is cleared before saving, so the saved row shows the
                    // message as uploaded and not archived.
                    message.setArchived(false);
                    message.setUploaded(true);
                    message.save();
                    chat.sendPending();
                }
            });
        }
    }
}
