package com.telvator.bfglib.zendesk

import com.telvator.bfglib.bfgutils.bfgLog
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.belvedere.Belvedere
import zendesk.belvedere.Callback
import zendesk.belvedere.ImageStream
import zendesk.belvedere.MediaResult
import zendesk.support.UploadProvider
import zendesk.support.UploadResponse

class ZendeskImageAttachmentHandler(
    private val parent: LoadingIndicatorOwner,
    private val uploadProvider: UploadProvider,
    private val belvedere: Belvedere
) : ImageStream.Listener {

    /**
     * Simple data holder for the currently selected image attachments
     */
    class Attachment(val mediaResult: MediaResult) {
        var uploadToken: String? = null
    }

    companion object {
        val TAG: String = ZendeskImageAttachmentHandler::class.java.simpleName
    }

    /**
     * Currently selected image attachments
     */
    val selectedImages = mutableListOf<Attachment>()

    /**
     * Listener for responding to attachment add/remove events
     */
    var listener: AttachmentListener? = null

    /**
     * The collection of uploaded Zendesk tokens for the selected attachments.
     */
    fun getUploadTokens(): List<String> = selectedImages.mapNotNull { it.uploadToken }

    /**
     * Called when the Image Stream activity is visible. This is a giant hack to ensure user images are cleaned up
     * properly. We have to delete all attachments from Zendesk each time the activity is opened to remove any
     * unsubmitted images that were previously attached.
     */
    override fun onVisible() {
        // Every token uploaded in an earlier session is deleted before the list is cleared,
        // otherwise those attachments would stay on Zendesk unsubmitted. Deletion results are not
        // awaited.
        getUploadTokens().forEach { token ->
            uploadProvider.deleteAttachment(token, null)
        }
        selectedImages.clear()
    }

    /**
     * Called when a user selects an image in the image stream activity.
     */
    override fun onMediaSelected(mediaResults: List<MediaResult?>) {
        // Null results are dropped; duplicates are not filtered, so selecting the same image twice
        // adds two entries.
        selectedImages.addAll(mediaResults.filterNotNull().map(::Attachment))
    }

    /**
     * Called when a user deselects an already selected image in the image stream activity
     */
    override fun onMediaDeselected(mediaResults: List<MediaResult?>) {
        // Matching is by name, so every attachment sharing a deselected name is removed; a null
        // result matches only attachments whose name is null.
        mediaResults.forEach { result ->
            selectedImages.removeAll { it.mediaResult.name == result?.name }
        }
    }

    /**
     * Called when a user dismisses the Image Stream Activity
     */
    override fun onDismissed() {
        onUserFinishedSelectingImages()
    }

    /**
     * Called when the user is finished picking their desired attachments and has dismissed the activity.
     */
    private fun onUserFinishedSelectingImages() {
        // With nothing selected the indicator is never shown and the listener is not notified.
        if (selectedImages.isNotEmpty()) {
            parent.showLoadingIndicator()
            sendImageDetailsAndFilesToZendeskProvider()
        }
    }

    /**
     * Request file info and open streams from all files at once from Belvedere and then send those details and files
     * to Zendesk to be uploaded
     */
    private fun sendImageDetailsAndFilesToZendeskProvider() {
        val uriList = selectedImages.map { it.mediaResult.uri }
        // set a counter, counting down until all files have been uploaded and are ready to be added into the support ticket
        imagesLeftToUpload = uriList.count()
        belvedere.resolveUris(uriList, "images", object : Callback<List<MediaResult>>() {
            override fun success(result: List<MediaResult>) {
                // Belvedere may return fewer results than requested, so the counter follows the
                // results actually returned.
                imagesLeftToUpload = result.count()
                if (result.isEmpty()) handleImageProcessed() else onFilesSuccessfullyLoadedFromUris(result)
            }
        })
    }

    /**
     * Callback called when all image info and file streams have been successfully fetched from belvedere. Go ahead
     * and send them all to the Zendesk network to be uploaded.
     */
    private fun onFilesSuccessfullyLoadedFromUris(mediaResults: List<MediaResult>) {
        // start uploading each piece of media to Zendesk
        mediaResults.forEach {
            val filename = it.name
            val file = it.file
            val mimeType = it.mimeType
            // A result without a file still counts as processed so the countdown can finish.
            if (file != null) {
                uploadProvider.uploadAttachment(filename, file, mimeType, object : ZendeskCallback<UploadResponse>() {
                    override fun onSuccess(uploadResponse: UploadResponse) {
                        uploadResponse.token?.let { justCompletedToken ->
                            val justUploadedAttachment = selectedImages.find { attachment ->
                                attachment.mediaResult.name == filename
                            }
                            // The token is attached by filename, so if two selections share a name
                            // the first match receives it.
                            justUploadedAttachment?.uploadToken = justCompletedToken
                        }
                        handleImageProcessed()
                    }

                    override fun onError(errorResponse: ErrorResponse) {
                        bfgLog.e(TAG, "Unable to upload file $filename to Zendesk: ${
                            errorResponse.reason} - ${errorResponse.responseBody}")
                        // A failed upload is dropped from the selection so no tokenless attachment
                        // goes into the ticket.
                        removeAttachment(filename)
                        handleImageProcessed()
                    }
                })
            } else {
                handleImageProcessed()
            }
        }
    }

    /**
     * Track how many more responses from the server are pending before the loading indicator should be dismissed.
     */
    private var imagesLeftToUpload = 0

    /**
     * Called when a single image has been processed and the request to include that image in the support ticket
     * completed. Dismisses the loading indicator if this is the last image remaining to process.
     */
    private fun handleImageProcessed() {
        imagesLeftToUpload--
        if (imagesLeftToUpload <= 0) {
            parent.dismissLoadingIndicator()
            listener?.onAttachmentsAdded()
        }
    }

    /**
     * Removes an attachment so it won't be included in the support ticket.
     */
    fun removeAttachment(filename: String) {
        val attachmentToRemove = selectedImages.find { attachment -> attachment.mediaResult.name == filename }
        attachmentToRemove?.let { attachmentToRemove ->
            selectedImages.remove(attachmentToRemove)
        }
    }
}
