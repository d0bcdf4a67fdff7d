/*
 * Lists the reactions, split into standard and prime ones. isPrime marks waouh, magic and
 * superklass. toString gives an emoji string for each of the other eight and an empty string for
 * these three.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KRReaction
{
  love,
  smile,
  lol,
  clap,
  cry,
  thumbup,
  blueheart,
  thankyou,
  waouh,
  magic,
  superklass;

  public boolean isPrime() {
    return this == waouh || this == magic || this == superklass;
  }

  // emoji for the standard reactions; prime reactions have none
  @Override
  public String toString()
  {
    switch (this)
    {
      case love:
        return "\uD83D\uDE0D";
      case smile:
        return "\uD83D\uDE00";
      case lol:
        return "\uD83D\uDE02";
      case cry:
        return "\uD83D\uDE22";
      case clap:
        return "\uD83D\uDC4F";
      case blueheart:
        return  "\uD83D\uDC99";
      case thumbup:
        return  "\uD83D\uDC4D";
      case thankyou:
        return  "\uD83D\uDE4F";
    }

    return "";
  }
}
