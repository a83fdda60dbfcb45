package com.telvator.bfglib.zendesk;

/**
 * Told when the picked attachments have been uploaded.
 */
public interface AttachmentListener
{
    void onAttachmentsAdded();
}
