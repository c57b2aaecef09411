/*
 * Holds a user login and a password as strings that start empty by default; AfvSmtpSender keeps
 * one and reads it when it configures the SMTP session.
 */
package aca.libs;

/**
 *
 * <ul>
 * <li> Classe para armazenamento simples da autenticação (login/senha)
 * </ul>
 *
 */

public class AfvSimpleAuth
{
  private String _strUser = "";
  private String _strPass = "";

  public AfvSimpleAuth()
  {_strUser = ""; _strPass = "";}

  public AfvSimpleAuth(String user, String pass)
  {
    _strUser = user;
    _strPass = pass;
  }
  
  public void setPassword(String pass){_strPass = pass;}
  public void setUserLogin(String user){_strUser = user;}
  public String getPass() {return _strPass;}
  public String getUser() {return _strUser;}
}
