/*
 * Lists the kinds of attachment media: image, video, audio or document.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRAttachmentType {
    image,
    video,
    audio,
    document
}
