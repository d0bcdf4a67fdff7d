/*
 * Lists the media kinds an attachment can be: image, video, audio or document.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KRAttachmentType
{
  image,
  video,
  audio,
  document
}
