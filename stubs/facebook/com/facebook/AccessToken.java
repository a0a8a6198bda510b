// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt here): holds the token that the sign-in's answer gave.
package com.facebook;

public class AccessToken
{
  private static AccessToken s_current;
  private final String m_token;

  public AccessToken(String token)
  {
    m_token = token;
  }

  public static AccessToken getCurrentAccessToken()
  {
    return s_current;
  }

  /**
   * Package-private in this stub; in the Facebook SDK setCurrentAccessToken is public.
   */
  static void setCurrentAccessToken(AccessToken token)
  {
    s_current = token;
  }

  public String getToken()
  {
    return m_token;
  }
}
